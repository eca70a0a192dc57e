/*
 * Exposes a bookmark service to React Native JavaScript as a native module, turning each
 * promise-based bridge call into a call on a shared BookmarksService. initializeBookmarkService
 * must run first to store a service built from the passed config and the platform authorizer;
 * until then the other bookmark methods reject with an IllegalStateException. Those methods launch
 * a coroutine on the IO dispatcher, call the service and map its Result to a resolved promise or a
 * rejection with code "-1". The nullable service field is the only state shared across calls, and
 * a later successful initialization replaces it for subsequent calls.
 */
package com.ixletor

import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.bookmarks.BookmarksService
import com.ixletor.vstb7.bookmarks.BookmarksServiceFactory
import com.ixletor.vstb7.platform.PlatformAuthorizer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

@Suppress("unused")
class QPNxgBookmarkServiceModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * Runs service calls off the bridge thread, and the SupervisorJob keeps one failed request
     * from cancelling the others launched in this scope.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Null until initializeBookmarkService builds a service from a convertible config; each
     * bookmark method reads it once per call.
     */
    private var bookmarkService: BookmarksService? = null

    @ReactMethod
    fun initializeBookmarkService(config: ReadableMap, promise: Promise) {
        Log.i(MODULE_NAME, "initializeBookmarkService")

        // Without a PlatformAuthorizer the promise is rejected. If the config cannot be converted,
        // the promise is rejected too and any earlier service is kept.
        PlatformAuthorizer.instance?.let { auth ->
            try {
                // When the config converts to null, nothing is assigned yet the promise still
                // resolves, so whatever service was there before, or null, remains.
                bookmarksServiceConfigFrom(config)?.let {
                    bookmarkService =
                        BookmarksServiceFactory.createBookmarksService(
                            it.bookmarkServiceEndpoint,
                            auth)
                }
                promise.resolve(null)
            } catch (exception: RuntimeException) {
                // Only RuntimeException subclasses are caught here, whether thrown by config
                // conversion or by the factory.
                promise.reject(exception)
            }
        } ?: promise.reject(IllegalArgumentException("PlatformAuthorizer not configure yet"))
    }

    @ReactMethod
    fun getBookmark(contentID: String, promise: Promise) {
        Log.v(MODULE_NAME, "getBookmark")
        // The service is captured as it before launching, so a re-initialization while this
        // request runs does not change which instance serves it.
        bookmarkService?.let {
            coroutineScope.launch {
                Log.v(MODULE_NAME, "launched - bookmarkService")
                // The promise is settled inside the coroutine, after this method has already
                // returned to the bridge.
                when (val result = it.getBookmark(contentId = contentID)) {
                    is Result.Success -> {
                        Log.v(MODULE_NAME, "success_result = ${result.value}")
                        promise.resolve(toBookmarkRecordJS(result.value))
                    }

                    is Result.Failure -> {
                        Log.v(MODULE_NAME, "failure_result = ${result.value}")
                        promise.reject("-1", toErrorJS(result.value))
                    }
                }
            }
        } ?: promise.reject(IllegalStateException("BookmarkService is not configured"))
    }

    @ReactMethod
    fun getBookmarks(bookmarkParamsMap: ReadableMap, promise: Promise) {
        Log.v(MODULE_NAME, "getBookmarks")
        bookmarkService?.let {
            // Params are converted on the calling thread before the launch, so a conversion error
            // is thrown from this method rather than inside the coroutine, and the promise is then
            // not settled here.
            val params = bookmarkServiceParamsFrom(bookmarkParamsMap)

            coroutineScope.launch {
                Log.v(MODULE_NAME, "launched - bookmarkService")
                when (val result =
                    it.getBookmarks(
                        pageNumber = params.pageNumber,
                        pageSize = params.pageSize,
                        sortBy = params.sortBy,
                        sortOrder = params.sortOrder)) {
                    is Result.Success -> {
                        Log.v(MODULE_NAME, "success_result = ${result.value}")
                        promise.resolve(toBookmarkRecordListJS(result.value))
                    }

                    is Result.Failure -> {
                        Log.v(MODULE_NAME, "failure_result = ${result.value}")
                        promise.reject("-1", toErrorJS(result.value))
                    }
                }
            }
        } ?: promise.reject(IllegalStateException("BookmarkService is not configured"))
    }

    @ReactMethod
    fun getBookmarkCount(promise: Promise) {
        Log.v(MODULE_NAME, "getBookmark")
        bookmarkService?.let {
            coroutineScope.launch {
                Log.v(MODULE_NAME, "launched - bookmarkService")
                when (val result = it.getBookmarksCount()) {
                    is Result.Success -> {
                        Log.v(MODULE_NAME, "success_result = ${result.value}")
                        // Resolves with the count field alone, not with a converted record.
                        promise.resolve(result.value.count)
                    }

                    is Result.Failure -> {
                        Log.v(MODULE_NAME, "failure_result = ${result.value}")
                        promise.reject("-1", toErrorJS(result.value))
                    }
                }
            }
        } ?: promise.reject(IllegalStateException("BookmarkService is not configured"))
    }

    /**
     * Offset arrives as a Double because JavaScript numbers cross the bridge as doubles.
     */
    @ReactMethod
    fun putBookmark(contentID: String,
                    offset: Double,
                    seasonId: String? = null,
                    episodeId: String? = null,
                    promise: Promise) {
        Log.v(MODULE_NAME, "getBookmark")
        bookmarkService?.let {
            coroutineScope.launch {
                Log.v(MODULE_NAME, "launched - bookmarkService")

                // toLong truncates toward zero, so an offset of 12.9 is sent as 12 and -0.5 as 0.
                when (val result =
                    it.putBookmark(contentId = contentID,
                        offset = offset.toLong(),
                        seasonId = seasonId,
                        episodeId = episodeId)) {
                    is Result.Success -> {
                        // The Success value is not used, so Unit is logged and the promise
                        // resolves with null.
                        Log.v(MODULE_NAME, "success_result = $Unit")
                        promise.resolve(null)
                    }

                    is Result.Failure -> {
                        Log.v(MODULE_NAME, "failure_result = ${result.value}")
                        promise.reject("-1", toErrorJS(result.value))
                    }
                }
            }
        } ?: promise.reject(IllegalStateException("BookmarkService is not configured"))
    }

    @ReactMethod
    fun deleteBookmark(contentID: String, promise: Promise) {
        Log.v(MODULE_NAME, "getBookmark")
        bookmarkService?.let {
            coroutineScope.launch {
                Log.v(MODULE_NAME, "launched - bookmarkService")
                // Uses the same capture, launch and Result mapping as the other methods, resolving
                // with null when the delete succeeds.
                when (val result = it.deleteBookmark(contentId = contentID)) {
                    is Result.Success -> {
                        Log.v(MODULE_NAME, "success_result = $Unit")
                        promise.resolve(null)
                    }

                    is Result.Failure -> {
                        Log.v(MODULE_NAME, "failure_result = ${result.value}")
                        promise.reject("-1", toErrorJS(result.value))
                    }
                }
            }
        } ?: promise.reject(IllegalStateException("BookmarkService is not configured"))
    }

    /**
     * React Native exposes the module to JavaScript under this name, so changing MODULE_NAME
     * changes how scripts must look the module up.
     */
    override fun getName(): String {
        return MODULE_NAME
    }

    companion object {
        /**
         * Serves both as the module name seen by JavaScript and as the log tag for every message
         * here.
         */
        private const val MODULE_NAME = "QPNxgBookmarkService"
    }
}
