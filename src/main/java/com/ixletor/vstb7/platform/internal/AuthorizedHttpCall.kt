/*
 * Wraps an existing HTTP call so that, before it runs, a platform authorization and a user
 * authorization token are obtained and added as headers to a rebuilt copy of its request. The
 * blocking execute and the callback-based enqueue follow the same order: platform authorization
 * first, then the user token, then a new call built from the original request plus three headers,
 * which replaces newInternalCall and is run. await adapts enqueue to a coroutine. Any
 * authorization failure becomes a CallInterruptedException, thrown by execute or passed to the
 * caller's onFailure by enqueue, and the wrapped request is then not sent.
 */
package com.ixletor.vstb7.platform.internal

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.async.Callback as CoreCallback
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.error.ExceptionalError
import com.ixletor.vstb7.http.Call
import com.ixletor.vstb7.http.CallInterruptedException
import com.ixletor.vstb7.http.Callback
import com.ixletor.vstb7.http.HttpClient
import com.ixletor.vstb7.http.HttpClientException
import com.ixletor.vstb7.http.Request
import com.ixletor.vstb7.http.Response
import com.ixletor.vstb7.http.buildWith
import com.ixletor.vstb7.platform.HTTP_HEADER_AUTHORIZATION_KEY
import com.ixletor.vstb7.platform.HTTP_HEADER_X_AUTHORIZATION_KEY
import com.ixletor.vstb7.platform.HTTP_HEADER_X_CLIENT_ID_KEY
import com.ixletor.vstb7.platform.toBearerAuthorizationHeader
import com.ixletor.vstb7.platform.PlatformAuthorizer
import com.ixletor.vstb7.platform.UserAuthorizationData
import com.ixletor.vstb7.platform.oauth2.model.AuthorizationData
import com.ixletor.vstb7.util.convertToResult
import java.lang.reflect.Type
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.reflect.KClass
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Represents internal authorized calls where requests requires platform authentication.
 */
public class AuthorizedHttpCall<ReqBody : Any, ResBody : Any>(
    private val platformAuthorizer: PlatformAuthorizer,
    private val internalHttpClient: HttpClient,
    private val requestSerializationType: Type,
    private val responseDeSerializationType: Type,
    private val internalCall: Call<ReqBody, ResBody>
) : Call<ReqBody, ResBody> {

    private var authCall: Call<*, *>? = null
    /**
     * Starts as the wrapped call and is replaced by the rebuilt, header-carrying call once both
     * authorizations succeed, so request, response and cancel follow whichever call is current.
     */
    private var newInternalCall = internalCall

    /**
     * Secondary constructor that takes the body classes and passes their Java classes on as the
     * serialization types.
     */
    constructor(
        platformAuthorizer: PlatformAuthorizer,
        internalHttpClient: HttpClient,
        requestSerializationClass: KClass<ReqBody>,
        responseDeSerializationClass: KClass<ResBody>,
        internalCall: Call<ReqBody, ResBody>
    ) : this(
        platformAuthorizer,
        internalHttpClient,
        requestSerializationClass.java,
        responseDeSerializationClass.java,
        internalCall
    )

    public override fun clone(): Any = super.clone()

    /**
     * Before execute or enqueue has rebuilt the call, this is the original request without the
     * authorization headers.
     */
    override val request: Request<ReqBody>
        get() = newInternalCall.request

    override val response: Response<ResBody>?
        get() = newInternalCall.response

    /**
     * Suspends until the enqueue path delivers a body or a failure, so it goes through the same
     * authorization steps as enqueue.
     */
    override suspend fun await(): ResBody =
        suspendCancellableCoroutine { continuation ->
            continuation.invokeOnCancellation { cancel() }
            enqueue(object : Callback<ReqBody, ResBody> {

                override fun onFailure(call: Call<ReqBody, ResBody>, exception: HttpClientException) {
                    continuation.resumeWithException(exception)
                }

                override fun onResponse(call: Call<ReqBody, ResBody>, response: ResBody) {
                    continuation.resume(response)
                }

            })
        }

    /**
     * Cancels whatever is current at the moment of the call; a call rebuilt after this point is
     * not affected.
     */
    override fun cancel() {
        authCall?.cancel()
        newInternalCall.cancel()
    }

    @Throws(InterruptedException::class)
    override fun execute(): ResBody {
        // Blocks the calling thread until platform authorization completes; a failure is thrown
        // here as CallInterruptedException before the user token is requested.
        val authData: AuthorizationData = runBlocking {
            extractResultOrFail(
                result = platformAuthorizer.ensureAuthorization()
            )
        }

        // Runs only after platform authorization succeeded, matching the order used by enqueue.
        val userAuthData: UserAuthorizationData = runBlocking {
            extractResultOrFail(
                result = acquireUserAuthorizationData()
            )
        }

        // Builds a new call from the original request, so each execute starts from headers that do
        // not yet contain earlier authorization values.
        newInternalCall =
            internalHttpClient.callWith(requestSerializationType, responseDeSerializationType) {
                buildWith(internalCall.request)
                // The platform access token goes through toBearerAuthorizationHeader, while the
                // user token below is sent as it is.
                header(HTTP_HEADER_AUTHORIZATION_KEY, authData.accessToken.toBearerAuthorizationHeader())
                header(HTTP_HEADER_X_AUTHORIZATION_KEY, userAuthData.accessToken)
                header(HTTP_HEADER_X_CLIENT_ID_KEY, platformAuthorizer.platformAuthConfig.xClientID)
            }

        // Runs the rebuilt call and blocks until its body is available.
        return runBlocking {
            newInternalCall.await()
        }
    }

    override fun enqueue(responseCallback: Callback<ReqBody, ResBody>) {
        logger.trace { "enqueue authorized call $platformAuthorizer" }
        // Each step reports failure through responseCallback and returns early, so the user token
        // is only requested after platform authorization succeeds and the request is only sent
        // after both succeed.
        platformAuthorizer.ensureAuthorization { result, error ->
            val authData = extractResultOrNotifyFailure(
                result = convertToResult(result, error),
                callback = responseCallback
            ) ?: return@ensureAuthorization

            acquireUserAuthorizationData { result, error ->
                val userAuthData = extractResultOrNotifyFailure(
                    result = convertToResult(result, error),
                    callback = responseCallback
                ) ?: return@acquireUserAuthorizationData

                newInternalCall =
                    internalHttpClient.callWith(
                        requestSerializationType,
                        responseDeSerializationType
                    ) {
                        buildWith(internalCall.request)
                        header(HTTP_HEADER_AUTHORIZATION_KEY, authData.accessToken.toBearerAuthorizationHeader())
                        header(HTTP_HEADER_X_AUTHORIZATION_KEY, userAuthData.accessToken)
                        header(HTTP_HEADER_X_CLIENT_ID_KEY, platformAuthorizer.platformAuthConfig.xClientID)
                    }
                // The caller's callback is handed to the rebuilt call, so success and network
                // failures come from it directly.
                newInternalCall.enqueue(responseCallback)
            }
        }
    }

    /**
     * Suspending form that turns the callback result into a Result, so execute can treat both
     * authorization steps the same way.
     */
    private suspend fun acquireUserAuthorizationData(): Result<UserAuthorizationData, Error> =
        suspendCancellableCoroutine { continuation ->
            continuation.invokeOnCancellation { cancel() }
            acquireUserAuthorizationData(object :
                CoreCallback<UserAuthorizationData, Error> {
                override fun complete(userAuth: UserAuthorizationData?, error: Error?) {
                    // The callback is expected to deliver exactly one of a user token or an error;
                    // both null is rejected.
                    if (userAuth == null && error == null) {
                        throw IllegalStateException("Either userAuth (or) Error should be non-null")
                    }
                    userAuth?.let {
                        continuation.resume(Result.Success(it))
                    } ?: let {
                        error?.let {
                            continuation.resume(Result.Failure(it))
                        }
                    }
                }
            })
        }

    /**
     * Asks the user authorization delegate for a token and forwards it, passing on only the one
     * accepted error code and rejecting any other error.
     */
    private fun acquireUserAuthorizationData(callback: CoreCallback<UserAuthorizationData, Error>) {
        logger.trace { "enter" }
        platformAuthorizer.userAuthorizationDelegate.fetchUserAuthorizationToken { userAuth, error ->
            if (userAuth == null && error == null) {
                throw IllegalStateException("Either userAuth (or) Error should be non-null")
            }
            userAuth?.let {
                callback.complete(it, null)
            } ?: let {
                error?.let {
                    //According to the current user-auth flow, error should be :"PLATFORM_SERVICE_USER_ACCESS_TOKEN_FAILURE"
                    if (error.componentErrorCode == 259) {
                        callback.complete(null, error)
                    } else {
                        throw IllegalStateException("Only PlatformErrorCodes.PLATFORM_SERVICE_USER_ACCESS_TOKEN_FAILURE is allowed")
                    }
                }
            }
        }
    }

    /**
     * Returns the value on success; on failure it notifies the callback with a
     * CallInterruptedException naming the original call and returns null, which callers use to
     * stop.
     */
    private fun <T> extractResultOrNotifyFailure(
        result: Result<T, Error>,
        callback: Callback<ReqBody, ResBody>
    ): T? = when (result) {
        is Result.Success -> result.value
        is Result.Failure -> {
            logger.warn { "Authorization Failure: ${result.value}" }
            // An ExceptionalError also passes its underlying exception as the cause, so the
            // failure keeps its stack trace.
            when (val error = result.value) {
                is ExceptionalError ->
                    callback.onFailure(
                        internalCall,
                        CallInterruptedException(
                            INTERNAL_AUTHORIZATION_CALL_FAILURE_MSG,
                            error.internalException,
                            error
                        )
                    )

                else ->
                    callback.onFailure(
                        internalCall,
                        CallInterruptedException(
                            INTERNAL_AUTHORIZATION_CALL_FAILURE_MSG,
                            errorfulCause = error
                        )
                    )
            }
            // Null signals the caller to return without continuing, as the callback has already
            // been notified.
            null
        }
    }

    /**
     * Blocking counterpart of extractResultOrNotifyFailure that throws instead of notifying a
     * callback.
     */
    @Throws(CallInterruptedException::class)
    private fun <T> extractResultOrFail(result: Result<T, Error>): T = when (result) {
        is Result.Success -> result.value
        is Result.Failure -> {
            when (val error = result.value) {
                is ExceptionalError ->
                    throw CallInterruptedException(
                        INTERNAL_AUTHORIZATION_CALL_FAILURE_MSG,
                        error.internalException,
                        error
                    )

                else ->
                    throw CallInterruptedException(INTERNAL_AUTHORIZATION_CALL_FAILURE_MSG, errorfulCause = error)
            }
        }
    }

    public companion object {
        /**
         * Shared message for every authorization failure, whichever step failed.
         */
        private const val INTERNAL_AUTHORIZATION_CALL_FAILURE_MSG =
            "Internal Authorization call failed"
    }
}
