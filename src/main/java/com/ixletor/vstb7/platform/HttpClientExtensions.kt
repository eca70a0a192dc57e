/*
 * Builds HTTP calls wrapped in AuthorizedHttpCall so that requests go through a
 * PlatformAuthorizer, then turns their outcomes into Result values that carry platform Errors.
 * Callers build a call with one of the authorizedCallWith variants, await it with
 * awaitPlatformResult, and unwrap the response envelope with the matching resolveService function.
 * Awaiting maps a 401 and transport exceptions to fixed error codes. Resolving fails when the
 * envelope header reports failure, and it also records the server's reported time.
 * platformServiceTime reads that shared latch state, and @Synchronized guards it on the file class
 * lock.
 */
package com.ixletor.vstb7.platform

import android.os.SystemClock
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.error.ErrorUtils
import com.ixletor.vstb7.http.Call
import com.ixletor.vstb7.http.CallInterruptedException
import com.ixletor.vstb7.http.HttpClient
import com.ixletor.vstb7.http.Request
import com.ixletor.vstb7.http.Response
import com.ixletor.vstb7.http.ResponseDeserializationException
import com.ixletor.vstb7.http.awaitResult
import com.ixletor.vstb7.platform.internal.AuthorizedHttpCall
import com.ixletor.vstb7.platform.internal.PlatformAuthorizerImpl
import com.ixletor.vstb7.platform.internal.logger
import com.ixletor.vstb7.platform.model.DataResponse
import com.ixletor.vstb7.platform.model.MultiDataResponse
import com.ixletor.vstb7.platform.model.NoDataResponse
import com.ixletor.vstb7.platform.model.SingleDataResponse
import com.ixletor.vstb7.platform.model.isSuccess
import com.ixletor.vstb7.platform.model.toError
import com.squareup.moshi.Types
import java.lang.reflect.Type

/**
 * The Basic and Bearer prefixes are joined to the credential with one space, so
 * "abc".toBearerAuthorizationHeader() yields "Bearer abc".
 */
private const val HTTP_HEADER_BEARER_AUTH_PREFIX = "Bearer"
private const val HTTP_HEADER_BASIC_AUTH_PREFIX = "Basic"
internal const val HTTP_HEADER_AUTHORIZATION_KEY = "Authorization"
internal const val HTTP_HEADER_X_AUTHORIZATION_KEY = "X-Authorization"
internal const val HTTP_HEADER_X_CLIENT_ID_KEY = "X-Client-Id"

/**
 * The public inline builders use this in their default arguments, and those expand at caller
 * sites, so it must stay reachable there.
 */
@PublishedApi
internal const val CREATE_AUTHORIZER_PRECONDITION_MSG = "PlatformAuthorizer must be created"

/**
 * Used as the message whenever an envelope decodes but its header reports failure.
 */
internal const val PLATFORM_SERVICE_FAILURE_MSG = "Platform Service Returned Failure"

// Last server time reported by the platform and the local elapsed time when it was received
private var PLATFORM_SERVICE_LATCH_TIME_MS = -1L
/**
 * Both fields start at -1, meaning no server time has been seen yet, and platformServiceTime
 * returns -1 until one arrives.
 */
private var PLATFORM_SERVICE_LATCH_UPDATE_LOCAL_MS = -1L

/**
 * This is the only status code that awaitPlatformResult turns into an authorization error.
 */
private const val UNAUTHROIZED_HTTP_STATUS_CODE = 401


/**
 * The reified types let the KClass of each body be passed directly. The default argument throws
 * IllegalArgumentException with the precondition message if no PlatformAuthorizer instance exists
 * yet.
 */
inline fun <reified ReqBody : Any, reified ResBody : Any> HttpClient.authorizedCallWith(
    platformAuthorizer: PlatformAuthorizer = requireNotNull(
        PlatformAuthorizer.getInstance(),
        { CREATE_AUTHORIZER_PRECONDITION_MSG }
    ),
    noinline builder: Request.Builder<ReqBody>.() -> Unit
): Call<ReqBody, ResBody> {
    // The plain call is built first and then handed to AuthorizedHttpCall, together with this
    // client and the body types.
    val call = callWith(ReqBody::class, ResBody::class, builder)
    return AuthorizedHttpCall(
        platformAuthorizer,
        this,
        ReqBody::class,
        ResBody::class,
        call
    )
}

/**
 * This variant takes java Types instead of classes, so it can describe generic envelopes such as
 * SingleDataResponse<User>, which a KClass cannot express.
 */
fun <ReqBody : Any, ResBody : Any> HttpClient.authorizedCallWith(
    platformAuthorizer: PlatformAuthorizer = requireNotNull(
        PlatformAuthorizer.getInstance(),
        { CREATE_AUTHORIZER_PRECONDITION_MSG }
    ),
    requestSerializationType: Type,
    responseDeSerializationType: Type,
    builder: Request.Builder<ReqBody>.() -> Unit
): Call<ReqBody, ResBody> {
    return AuthorizedHttpCall(
        platformAuthorizer,
        this,
        requestSerializationType,
        responseDeSerializationType,
        callWith(requestSerializationType, responseDeSerializationType, builder)
    )
}

/**
 * The response is always decoded as NoDataResponse, an envelope with no payload.
 */
inline fun <reified ReqBody : Any> HttpClient.noDataAuhtorizedCallWith(
    platformAuthorizer: PlatformAuthorizer = requireNotNull(
        PlatformAuthorizer.getInstance(),
        { CREATE_AUTHORIZER_PRECONDITION_MSG }
    ),
    noinline builder: Request.Builder<ReqBody>.() -> Unit
): Call<ReqBody, NoDataResponse> {
    return authorizedCallWith(
        platformAuthorizer,
        ReqBody::class.java,
        NoDataResponse::class.java,
        builder
    )
}

inline fun <reified ReqBody : Any, reified ResBody : Any> HttpClient.singleDataAuhtorizedCallWith(
    platformAuthorizer: PlatformAuthorizer = requireNotNull(
        PlatformAuthorizer.getInstance(),
        { CREATE_AUTHORIZER_PRECONDITION_MSG }
    ),
    noinline builder: Request.Builder<ReqBody>.() -> Unit
): Call<ReqBody, SingleDataResponse<ResBody>> {
    // newParameterizedType builds SingleDataResponse<ResBody>, so the deserializer knows the
    // payload type. For example, ResBody = User gives SingleDataResponse<User>.
    return authorizedCallWith(
        platformAuthorizer,
        ReqBody::class.java,
        Types.newParameterizedType(
            SingleDataResponse::class.java,
            ResBody::class.java
        ),
        builder
    )
}

inline fun <reified ReqBody : Any, reified ResBody : Any> HttpClient.multiDataAuhtorizedCallWith(
    platformAuthorizer: PlatformAuthorizer = requireNotNull(
        PlatformAuthorizer.getInstance(),
        { CREATE_AUTHORIZER_PRECONDITION_MSG }
    ),
    noinline builder: Request.Builder<ReqBody>.() -> Unit
): Call<ReqBody, MultiDataResponse<ResBody>> {
    // Same as the single-data form, but the envelope type is MultiDataResponse<ResBody>, whose
    // data is a list.
    return authorizedCallWith(
        platformAuthorizer,
        ReqBody::class.java,
        Types.newParameterizedType(
            MultiDataResponse::class.java,
            ResBody::class.java
        ),
        builder
    )
}

/**
 * Awaits the call, checks the HTTP status, then maps transport exceptions to platform error codes.
 * A successful value is passed on unchanged.
 */
suspend fun <ReqBody : Any, ResBody : Any> Call<ReqBody, ResBody>.awaitPlatformResult():
        Result<ResBody, Error> {
    logger.trace { "awaiting result" }
    val result = awaitResult()
    logger.trace { "responseCode = ${response?.code}" }
    // The 401 check runs before the result is inspected, so an unauthorized response fails even if
    // its body decoded successfully.
    inferInvalidAccessError(
        response
    )?.let {
        return Result.Failure(it)
    }
    return when (result) {
        is Result.Success -> {
            Result.Success(result.value)
        }
        is Result.Failure -> {
            // Each exception kind gets its own fixed code and message, so callers can tell network
            // interruption apart from a malformed server body.
            when (result.value) {
                is CallInterruptedException -> {
                    Result.Failure(
                        ErrorUtils.Error(
                            65796,
                            "Call interrupted because of Network Issues"
                        )
                    )
                }
                is ResponseDeserializationException -> {
                    Result.Failure(
                        ErrorUtils.Error(
                            131333,
                            "Invalid response type from Server"
                        )
                    )
                }
            }
        }
    }
}

/**
 * A transport failure passes through untouched. A decoded envelope becomes Unit on success, or an
 * error wrapping the header's sub-errors otherwise.
 */
fun Result<NoDataResponse, out Error>.resolveServiceNoDataResult(): Result<Unit, Error> {
    return when (this) {
        is Result.Failure -> Result.Failure(this.value)
        is Result.Success -> {
            // The latch is updated for every decoded envelope, whether the header reports success
            // or failure.
            updateServerLatchTime(this.value)
            if (this.value.isSuccess()) {
                Result.Success(Unit)
            } else {
                Result.Failure(
                    ErrorUtils.Error(
                        131334,
                        PLATFORM_SERVICE_FAILURE_MSG,
                        internalError = this.value.header.subErrors.toError()
                    )
                )
            }
        }
    }
}

/**
 * Unwraps the single payload. A success envelope with null data throws IllegalStateException
 * rather than returning a Result.
 */
fun <T : Any> Result<SingleDataResponse<T>, out Error>.resolveServiceSingleDataResult():
        Result<T, Error> {
    return when (this) {
        is Result.Failure -> Result.Failure(this.value)
        is Result.Success -> {
            updateServerLatchTime(this.value)
            if (this.value.isSuccess()) {
                Result.Success(this.value.data ?: error("data cannot be null on success"))
            } else {
                Result.Failure(
                    ErrorUtils.Error(
                        131334,
                        PLATFORM_SERVICE_FAILURE_MSG,
                        internalError = this.value.header.subErrors.toError()
                    )
                )
            }
        }
    }
}

/**
 * On success the data list is returned as it is, so an empty list is a valid success.
 */
fun <T : Any> Result<MultiDataResponse<T>, out Error>.resolveServiceMultiDataResult():
        Result<List<T>, Error> {
    return when (this) {
        is Result.Failure -> Result.Failure(this.value)
        is Result.Success -> {
            updateServerLatchTime(this.value)
            if (this.value.isSuccess()) {
                Result.Success(this.value.data)
            } else {
                Result.Failure(
                    ErrorUtils.Error(
                        131334,
                        PLATFORM_SERVICE_FAILURE_MSG,
                        internalError = this.value.header.subErrors.toError()
                    )
                )
            }
        }
    }
}

/**
 * Overwrites the server time on each response. If the header reports -1, the latch becomes unset
 * again and the old local stamp is left in place.
 */
@Synchronized
private fun updateServerLatchTime(response: DataResponse) {
    PLATFORM_SERVICE_LATCH_TIME_MS = response.header.systemTime
    if (PLATFORM_SERVICE_LATCH_TIME_MS != -1L) {
        PLATFORM_SERVICE_LATCH_UPDATE_LOCAL_MS = SystemClock.elapsedRealtime()
    }
}

@Synchronized
internal fun platformServiceTime(): Long {
    if (PLATFORM_SERVICE_LATCH_TIME_MS == -1L) {
        return PLATFORM_SERVICE_LATCH_TIME_MS
    }
    // The server time is advanced by local monotonic elapsed time since it was latched. For
    // example, a server time of 1,000,000 latched at elapsed 5,000 gives 1,002,500 when read at
    // elapsed 7,500.
    val latchSkewTime = SystemClock.elapsedRealtime() - PLATFORM_SERVICE_LATCH_UPDATE_LOCAL_MS
    return PLATFORM_SERVICE_LATCH_TIME_MS + latchSkewTime
}

/**
 * Returns null when there is no response or the code is not 401. Otherwise it returns an
 * authorization error, after clearing any cached token.
 */
private fun inferInvalidAccessError(
    response: Response<*>?,
    contextDescription: String? = null
): Error? {
    response?.let {
        if (it.code == UNAUTHROIZED_HTTP_STATUS_CODE) {
            // This throws IllegalArgumentException if no authorizer was ever created, even though
            // the call itself may not have used the singleton.
            val authorizer = requireNotNull(
                PlatformAuthorizer.getInstance(),
                { CREATE_AUTHORIZER_PRECONDITION_MSG }
            )
            // Only PlatformAuthorizerImpl exposes disposeAuthToken, so other authorizer
            // implementations keep their token after a 401.
            if (authorizer is PlatformAuthorizerImpl) {
                authorizer.disposeAuthToken()
            }
            return ErrorUtils.Error(
                131330,
                "Not Authorized to perform the Request",
                contextDescription
            )
        }
    }
    return null
}

internal fun String.toBasicAuthorizationHeader(): String = "$HTTP_HEADER_BASIC_AUTH_PREFIX $this"
internal fun String.toBearerAuthorizationHeader(): String = "$HTTP_HEADER_BEARER_AUTH_PREFIX $this"
