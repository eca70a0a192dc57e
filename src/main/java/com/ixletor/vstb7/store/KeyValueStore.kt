/*
 * Typed persistent storage: every put has a getter taking a fallback, plus remove, clear and a
 * factory opening named stores.
 */
package com.ixletor.vstb7.store

/**
 * Persistent key-value storage. Getters return fallbackValue when the key is missing.
 */
interface KeyValueStore {
    fun putString(key: String, value: String)
    fun getString(key: String, fallbackValue: String): String
    fun putStringSet(key: String, value: Set<String>)
    fun getStringSet(key: String, fallbackValue: Set<String>): Set<String>
    fun putInt(key: String, value: Int)
    fun getInt(key: String, fallbackValue: Int): Int
    fun putLong(key: String, value: Long)
    fun getLong(key: String, fallbackValue: Long): Long
    fun putFloat(key: String, value: Float)
    fun getFloat(key: String, fallbackValue: Float): Float
    fun putBoolean(key: String, value: Boolean)
    fun getBoolean(key: String, fallbackValue: Boolean): Boolean
    fun remove(key: String)
    /**
     * After clear every key is missing, so getters return their fallbacks.
     */
    fun clear()

    interface Factory {
        // applicationContext is typed Any?, so any object or null is accepted.
        fun keyValueStoreFor(applicationContext: Any?, storeName: String): KeyValueStore
    }
}
