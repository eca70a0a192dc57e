/*
 * Fetches an OAuth access token by POSTing the client ID and secret to one fixed token endpoint,
 * offering a callback-based and a suspending variant. Both variants build the same call through
 * buildAuthorizeCall and pass any received body to validateAuthResponse, which turns it into
 * AuthorizationData or an Error. Transport failures become an Error whose code is 0x101
 * bitwise-ORed with the exception's category, carrying the exception along. The only state is the
 * endpoint URL and HTTP client given at construction, so calls do not affect each other.
 */
package com.ixletor.vstb7.platform.oauth2.internal

import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.error.ErrorUtils
import com.ixletor.vstb7.http.Call
import com.ixletor.vstb7.http.HttpClient
import com.ixletor.vstb7.http.HttpClientException
import com.ixletor.vstb7.http.awaitResult
import com.ixletor.vstb7.http.errorCategory
import com.ixletor.vstb7.platform.internal.platformHttpClient
import com.ixletor.vstb7.platform.oauth2.OAuthService
import com.ixletor.vstb7.platform.oauth2.model.AuthorizationData

/**
 * [OAuthService] implementation. This talks with the configured token endpoint.
 */
internal class OAuthServiceImpl(
    private val defaultTokenEndPointURL: String,
    private val httpClient: HttpClient = platformHttpClient
) : OAuthService {

    /**
     * Enqueues the call and returns it at once, so the callback runs later; each outcome passes
     * exactly one non-null argument to callback.complete.
     */
    override fun authorize(
        clientID: String,
        clientSecret: String,
        callback: Callback<AuthorizationData, Error>
    ): com.ixletor.vstb7.http.Call<AuthRequest, AuthResponse> {
        val call = buildAuthorizeCall(clientID, clientSecret)
        val httpCallback = object : com.ixletor.vstb7.http.Callback<AuthRequest, AuthResponse>{
            override fun onResponse(
                call: com.ixletor.vstb7.http.Call<AuthRequest, AuthResponse>,
                response: AuthResponse
            ) {
                // A received body can still be a failure when validation rejects it, so the result
                // is split here rather than always reporting success.
                validateAuthResponse(response).run {
                    when (this) {
                        is Result.Success -> callback.complete(this.value, null)
                        is Result.Failure -> callback.complete(null, this.value)
                    }
                }
            }

            override fun onFailure(
                call: com.ixletor.vstb7.http.Call<AuthRequest, AuthResponse>,
                exception: HttpClientException
            ) {
                // Reached only when no usable response arrived, for example a network or HTTP
                // error, as opposed to a body that failed validation.
                callback.complete(
                    null, ErrorUtils.Error(
                        errorCode = 0x101 or exception.errorCategory(),
                        errorMessage = "AccessToken fetch failed",
                        exception
                    )
                )
            }
        }
        // The call must be enqueued before it is returned, since the caller gets no other way to
        // start it.
        call.enqueue(responseCallback = httpCallback)
        return call
    }

    /**
     * Waits for the same call as the callback variant and maps the outcome with the same rules,
     * but returns it instead of invoking a callback.
     */
    override suspend fun authorize(clientID: String, clientSecret: String): Result<AuthorizationData, Error> {
        val call = buildAuthorizeCall(clientID, clientSecret)
        val result = call.awaitResult()
        return processAuthorizationResponse(result)
    }

    /**
     * Mirrors the two callback branches: a received body goes through validation, and an HTTP
     * exception becomes the same 0x101-based error.
     */
    private fun processAuthorizationResponse(result: Result<AuthResponse, HttpClientException>): Result<AuthorizationData, Error> =
        when (result) {
            is Result.Success -> {
                validateAuthResponse(result.value).run {
                    when (this) {
                        is Result.Success -> Result.Success(this.value)
                        is Result.Failure -> Result.Failure(this.value)
                    }
                }
            }
            is Result.Failure -> Result.Failure(
                ErrorUtils.Error(
                    errorCode = 0x101 or result.value.errorCategory(),
                    errorMessage = "AccessToken fetch failed",
                    result.value
                )
            )
        }

    /**
     * A response is accepted only when accessToken and tokenType are both non-null and non-empty;
     * for example an accessToken of "" fails even with a tokenType set.
     */
    internal fun validateAuthResponse(authResponse: AuthResponse): Result<AuthorizationData, Error> {
        authResponse.run {
            if (accessToken.isNullOrEmpty() || tokenType.isNullOrEmpty()) {
                // The message embeds the response's error and errorDescription fields, which print
                // as "null" when the server did not send them.
                return Result.Failure(
                    ErrorUtils.Error(
                        errorCode = 131329,
                        errorMessage = "error: $error, desc: $errorDescription"
                    )
                )
            }
            // requireNotNull cannot throw here because the check above has already ruled out null;
            // expiry and scope are copied unchanged.
            return Result.Success(
                AuthorizationData(
                    accessToken = requireNotNull(accessToken),
                    tokenExpiresInSeconds = tokenExpiresInSeconds,
                    tokenType = requireNotNull(tokenType),
                    scope = scope
                )
            )
        }
    }

    /**
     * Only builds the request; sending it is left to the caller, either by enqueueing or by
     * awaiting.
     */
    private fun buildAuthorizeCall(
        clientID: String,
        clientSecret: String
    ) : com.ixletor.vstb7.http.Call<AuthRequest, AuthResponse>{
        val authRequest = AuthRequest(clientID = clientID, clientSecret = clientSecret)

        return httpClient.callWith<AuthRequest, AuthResponse>(
            AuthRequest::class,
            AuthResponse::class
        ) {
            url(defaultTokenEndPointURL)
            post(authRequest)
        }
    }
}
