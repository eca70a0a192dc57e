/*
 * Exposes a content authorizer to JavaScript as a React Native module. initWithConfig must run
 * first: it builds one ContentAuthorizer from a config map and stores it in a nullable field.
 * Every other method checks that field and rejects the promise while it is null. Registration and
 * playback authorization run inside coroutines on an IO scope, and their Result.Success or
 * Result.Failure settles the promise from there. dispose clears the field so that initWithConfig
 * can configure a new authorizer.
 */
package com.ixletor

import android.os.Build
import android.util.Log

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.platform.ContentAuthorizer
import com.ixletor.vstb7.platform.PlatformClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class QPNxgContentAuthorizerModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the scope, so later calls can still
     * launch on it; Dispatchers.IO moves the authorizer calls off the calling thread.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Null means not configured; initWithConfig is the only method that sets it, and dispose
     * clears it.
     */
    private var contentAuthorizer: ContentAuthorizer? = null

    @ReactMethod
    @Throws(Throwable::class)
    fun initWithConfig(config: ReadableMap, promise: Promise) {
        Log.i(MODULE_NAME, "initWithConfig")
        // Only the first call configures; a second call without dispose rejects with
        // IllegalStateException and keeps the existing authorizer.
        if (contentAuthorizer == null) {
            val contentAuthConfig: ContentAuthConfig = contentAuthConfigFrom(config)
            val platformClient = contentAuthConfig.platformClient
            // build() throws IllegalArgumentException while no PlatformAuthorizer exists.
            contentAuthorizer = try {
                ContentAuthorizer.Builder(
                    reactContext.applicationContext,
                    contentAuthConfig.clientRegistrationEndpointURL,
                    contentAuthConfig.contentAuthEndpointURL
                ).platformClient(platformClient).build()
            } catch (e: IllegalArgumentException) {
                // Returning from inside the try expression skips both the assignment and resolve,
                // so the field stays null and a later call can retry.
                return promise.reject(e)
            }

            promise.resolve(null)
        } else {
            // Rejecting here leaves the existing authorizer and its configuration unchanged.
            promise.reject(IllegalStateException("contentAuthorizer already configured."))
        }
    }

    @ReactMethod
    fun dispose(promise: Promise) {
        // Coroutines that are already running keep the authorizer they captured; only calls made
        // after this see the null.
        contentAuthorizer = null
        promise.resolve(null)
    }

    @ReactMethod
    fun isConfigured(promise: Promise) {
        promise.resolve(contentAuthorizer != null)
    }

    @ReactMethod
    fun ensureClientRegistration(promise: Promise) {
        // The authorizer is captured in a local before launching, so the coroutine keeps using it
        // even if dispose nulls the field meanwhile.
        contentAuthorizer?.let { contentAuthorizer ->
            coroutineScope.launch {
                when (val result = contentAuthorizer.ensureDeviceRegistration()) {
                    is Result.Success -> {
                        Log.v(MODULE_NAME, "clientRegistration success")
                        promise.resolve(null)
                    }
                    is Result.Failure -> {
                        Log.v(MODULE_NAME, "clientRegistration failure")

                        // Every failure uses the fixed code "-1"; toErrorJS converts the failure
                        // value into the rejection's error.
                        promise.reject("-1", toErrorJS(result.value))
                    }
                }
            }
        } ?: promise.reject(IllegalStateException("contentAuthorizer is not configured"))
    }

    @ReactMethod
    fun invalidateClientToken(promise: Promise) {
        contentAuthorizer?.let { contentAuthorizer ->
            contentAuthorizer.invalidateDeviceToken()
            promise.resolve(null)
        } ?: promise.reject(IllegalStateException("contentAuthorizer is not configured"))
    }

    @ReactMethod
    fun authorizePlayback(
        platformAssetMap: ReadableMap,
        headers: ReadableMap?,
        promise: Promise
    ) {
        Log.v(MODULE_NAME, "authorizePlayback")
        // Headers are copied into a plain map before the coroutine launches, so the coroutine
        // never reads the ReadableMap.
        val httpHeaders = HashMap<String, String>()
        if (headers != null) {
            val it = headers.keySetIterator()
            while (it.hasNextKey()) {
                val key = it.nextKey()

                // The string template turns a null value into the text "null" instead of dropping
                // the key, e.g. {"X": null} becomes X -> "null".
                httpHeaders[key] = "${headers.getString(key)}"
            }
        }

        contentAuthorizer?.let { contentAuthorizer ->
            val asset = platformAssetFrom(platformAssetMap)
            coroutineScope.launch {
                Log.v(MODULE_NAME, "launched - authorizePlayback")
                when (val result = contentAuthorizer.authorizePlayback(asset, httpHeaders)) {
                    is Result.Success -> {
                        Log.v(MODULE_NAME, "success_result = ${result.value}")
                        // On success, toContentAuthTokenJS converts the token into the value the
                        // promise resolves with.
                        promise.resolve(toContentAuthTokenJS(result.value))
                    }
                    is Result.Failure -> {
                        Log.v(MODULE_NAME, "failure_result = ${result.value}")
                        promise.reject("-1", toErrorJS(result.value))
                    }
                }
            }
        } ?: promise.reject(IllegalStateException("contentAuthorizer is not configured"))
    }

    override fun getName(): String {
        return MODULE_NAME
    }

    companion object {
        /**
         * Returned by getName as the module name JavaScript looks up, and used as the log tag.
         */
        private const val MODULE_NAME = "QPNxgContentAuthorizer"

        // Default device description for the platform client
        private val DEFAULT_PLATFORM_CLIENT: PlatformClient = object : PlatformClient {
            override val deviceManufacturer: String get() {
                return Build.MANUFACTURER
            }

            override val deviceModelName: String get() {
                return Build.MODEL
            }

            override val deviceModelNumber: String? get() {
                return null
            }

            override val deviceYear: String? get() {
                return null
            }

            override val deviceOs: String get() {
                return "Android"
            }

            override val deviceOsVersion: String get() {
                return Build.VERSION.RELEASE
            }

            override val id: String get() {
                // acquire your androidId from SSAID depending on your OS version.
                return "android_id"
            }

            // Returns a fixed device type string.
            override val type: String get() {
                return "androidmobile"
            }
        }
    }
}
