/*
 * Supplies DRM license data to the player: getDRMLicenseHeaders builds a bearer authorization
 * header, and onKeyResponseRequired posts the key request to its default license URL and returns
 * the response bytes through a callback. Both paths get the access token from the shared
 * PlatformAuthorizer instance on the IO dispatcher. A failed authorization is rethrown as
 * CallInterruptedException. The key fetch runs in a new coroutine scope whose exception handler
 * turns thrown exceptions into callback errors, so success, HTTP failure and exceptions all end in
 * callback.complete.
 */
package com.ixletor.vstb7.platform.player.internal.drm

import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.error.ErrorUtils
import com.ixletor.vstb7.error.ExceptionalError
import com.ixletor.vstb7.http.CallInterruptedException
import com.ixletor.vstb7.http.awaitResult
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.platform.HTTP_HEADER_AUTHORIZATION_KEY
import com.ixletor.vstb7.platform.PlatformAuthorizer
import com.ixletor.vstb7.platform.player.internal.PlayerServices
import com.ixletor.vstb7.player.drm.DRMDelegate
import com.ixletor.vstb7.player.drm.DRMKeyRequest
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DefaultDRMDelegate(private val logger: Logger) : DRMDelegate {
    companion object {}

    /**
     * The deferred is awaited at once, so any exception from fetchAccessToken propagates to the
     * caller through await; for a token abc the map holds one entry whose value is "Bearer abc".
     */
    override suspend fun getDRMLicenseHeaders(): Map<String, String> {
        // The authorization call runs in the IO context.
        return CoroutineScope(Dispatchers.IO).async(Dispatchers.IO) {
            mapOf(HTTP_HEADER_AUTHORIZATION_KEY to "Bearer ${fetchAccessToken()}")
        }.await()
    }

    override fun onKeyResponseRequired(assetURL: String, request: DRMKeyRequest, callback: Callback<ByteArray, Error>) {
        logger.trace(FetchStartMessage)
        // An empty URL fails at once with null data and no token fetch or coroutine, so the
        // callback is still completed synchronously.
        if (request.defaultLicenseURL.isNotEmpty()) {
            fetchLicenseKeys(request, callback)
        } else {
            callback.complete(null, ErrorUtils.Error(66053, "Drm Keys fetch failed", "DRMKeyRequest default license URL is invalid (empty string)"))
        }
    }

    private suspend fun fetchAccessToken(): String = withContext(Dispatchers.IO) {
        val authorizer = PlatformAuthorizer.instance ?: throw IllegalArgumentException("PlatformAuthorizer instance is required")
        // ensureAuthorization yields a Result; unwrapResult turns a Failure into a thrown
        // exception, so this block only ever returns the token string.
        val authorization = authorizer.ensureAuthorization().unwrapResult()
        authorization.accessToken
    }

    /**
     * An ExceptionalError passes its internalException as the cause; any other Error gets no
     * cause, and the original Error is carried in both cases.
     */
    private fun <T> Result<T, Error>.unwrapResult(): T {
        return when (this) {
            is Result.Success -> value
            is Result.Failure -> {
                val error = value
                throw if (error is ExceptionalError) {
                    CallInterruptedException("Authorization call failed", error.internalException, error)
                } else {
                    CallInterruptedException("Authorization call failed", null, error)
                }
            }
        }
    }

    private fun bearerHeader(token: String): String {
        return "Bearer $token"
    }

    private fun fetchLicenseKeys(request: DRMKeyRequest, callback: Callback<ByteArray, Error>) {
        // The handler is attached to the scope, so an exception from fetchAccessToken or the HTTP
        // setup reaches KeyFetchExceptionHandler instead of being lost.
        CoroutineScope(KeyFetchExceptionHandler(callback)).launch(Dispatchers.IO) {

            val accessToken = fetchAccessToken()
            val httpCall = PlayerServices.httpClient.callWith<ByteArray, ByteArray>(
                ByteArray::class,
                ByteArray::class
            ) {
                url(request.defaultLicenseURL)
                header(HTTP_HEADER_AUTHORIZATION_KEY, bearerHeader(accessToken))
                post(request.data)
            }
            // awaitResult suspends until the POST finishes and reports the outcome as a Result
            // rather than throwing.
            when (val result = httpCall.awaitResult()) {
                is Result.Success -> {
                    callback.complete(result.value, null)
                    logger.trace(FetchSuccessMessage)
                }
                is Result.Failure -> {
                    // The failure value from the HTTP call becomes the third argument of the
                    // returned error.
                    callback.complete(null, ErrorUtils.Error(66053, "Drm Keys fetch failed", result.value))
                    logger.trace(FetchFailureMessage)
                }
            }

        }
    }

    /**
     * Any exception of the key fetch completes the callback: the IllegalArgumentException that
     * fetchAccessToken throws when PlatformAuthorizer.instance is null, and the exception of a
     * failed authorization.
     */
    private inner class KeyFetchExceptionHandler(private val callback: Callback<ByteArray, Error>) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            // Only Exception subclasses are matched, and exception.message may be null when passed
            // on.
            when (exception) {
                is Exception -> {
                    logger.trace(ExceptionMessage(exception))
                    callback.complete(null, ErrorUtils.Error(66053, "Drm Keys fetch failed", exception.message))

                }
            }
        }
    }

}

/**
 * These message objects implement () -> String and are handed to logger.trace as the text producer
 * instead of a prebuilt string.
 */
private object FetchStartMessage : () -> String {
    override fun invoke(): String {
        return "Drm Keys fetch enter"
    }
}

private object FetchSuccessMessage : () -> String {
    override fun invoke(): String {
        return "Drm Keys fetch success"
    }
}

private object FetchFailureMessage : () -> String {
    override fun invoke(): String {
        return "Drm Keys fetch failure"
    }
}

private class ExceptionMessage(private val e: Throwable) : () -> String {
    override fun invoke(): String {
        // The template writes "null" when the exception has no message.
        return "${e.message}"
    }
}
