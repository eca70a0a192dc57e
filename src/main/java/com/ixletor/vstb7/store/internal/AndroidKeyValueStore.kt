package com.ixletor.vstb7.store.internal

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import com.ixletor.vstb7.store.KeyValueStore

/**
 * [KeyValueStore] implementation based on the Android Framework's API.
 * Current implementation delegates into [SharedPreferences], and it generates
 * a persistent storage system based on the [keyValueStoreFor] method.
 *
 * This implementation does not require usage of any pipeline technique.
 *
 * @param [sharedPreferences] base object from where this key-value store
 * will persist entries.
 */
internal class AndroidKeyValueStore(private val sharedPreferences: SharedPreferences) : KeyValueStore {

    /**
     * Every write opens its own editor and applies it, so several puts are not grouped into one
     * atomic change.
     */
    override fun putString(key: String, value: String) {
        applyTransaction { editor ->
            editor.putString(key, value)
        }
    }

    override fun getString(key: String, fallbackValue: String): String {
        // A missing key yields the non-null fallback; the cast narrows the nullable platform
        // return type.
        return sharedPreferences.getString(key, fallbackValue) as String
    }

    override fun putStringSet(key: String, value: Set<String>) {
        applyTransaction { editor ->
            editor.putStringSet(key, value)
        }
    }

    override fun getStringSet(key: String, fallbackValue: Set<String>): Set<String> {
        // The returned set may be the instance SharedPreferences keeps internally, so callers
        // should copy it before changing it.
        return sharedPreferences.getStringSet(key, fallbackValue) as Set<String>
    }

    override fun putInt(key: String, value: Int) {
        applyTransaction { editor ->
            editor.putInt(key, value)
        }
    }

    override fun getInt(key: String, fallbackValue: Int): Int {
        return sharedPreferences.getInt(key, fallbackValue)
    }

    override fun putLong(key: String, value: Long) {
        applyTransaction { editor ->
            editor.putLong(key, value)
        }
    }

    override fun getLong(key: String, fallbackValue: Long): Long {
        return sharedPreferences.getLong(key, fallbackValue)
    }

    override fun putFloat(key: String, value: Float) {
        applyTransaction { editor ->
            editor.putFloat(key, value)
        }
    }

    override fun getFloat(key: String, fallbackValue: Float): Float {
        return sharedPreferences.getFloat(key, fallbackValue)
    }

    override fun putBoolean(key: String, value: Boolean) {
        applyTransaction { editor ->
            editor.putBoolean(key, value)
        }
    }

    override fun getBoolean(key: String, fallbackValue: Boolean): Boolean {
        return sharedPreferences.getBoolean(key, fallbackValue)
    }

    override fun remove(key: String) {
        applyTransaction { editor ->
            editor.remove(key)
        }
    }

    /**
     * Removes only the entries in the file this store was opened with.
     */
    override fun clear() {
        applyTransaction { editor ->
            editor.clear()
        }
    }

    private inline fun applyTransaction(editBlock: (SharedPreferences.Editor) -> Unit) {
        sharedPreferences.edit().run {
            editBlock.invoke(this)
            // apply() updates memory at once and writes to disk in the background without blocking
            // or reporting a failure.
            apply()
        }
    }

    /**
     * The companion is the factory, so callers get a store without using the constructor.
     */
    companion object : KeyValueStore.Factory {

        const val invalidAppContextMsg = "Android Application Context must be passed"
        const val invalidStoreNameMsg = "storeName cannot be empty"

        /**
         * {@inheritDoc}
         *
         * [applicationContext] must be of type: [Application] and [storeName]
         * must not be empty. If either of these fail, an error condition will
         * be triggered.
         *
         * This method of [KeyValueStore] must be used for the creation of AndroidKeyValueStore.
         */
        @JvmStatic override fun keyValueStoreFor(applicationContext: Any?, storeName: String): KeyValueStore {
            // Throws IllegalArgumentException; null and any non-Application Context, such as an
            // Activity, are rejected.
            require(applicationContext is Application) { invalidAppContextMsg }
            // Only the empty string is rejected; a blank name such as " " passes.
            require(storeName.isNotEmpty()) { invalidStoreNameMsg }

            return AndroidKeyValueStore(androidPreferencesForName(applicationContext, storeName))
        }

        private fun androidPreferencesForName(applicationContext: Application, storeName: String): SharedPreferences {
            // MODE_PRIVATE keeps the file private to this app; stores opened with the same name
            // share the same entries.
            return applicationContext.getSharedPreferences(storeName, Context.MODE_PRIVATE)
        }
    }
}
