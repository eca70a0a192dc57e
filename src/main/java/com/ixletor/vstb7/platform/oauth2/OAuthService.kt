package com.ixletor.vstb7.platform.oauth2

import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.http.Call
import com.ixletor.vstb7.platform.oauth2.model.AuthorizationData

/**
 * OAuthService is used to obtain an access_token with a clientID and
 * client secret using the client credentials grant. If
 * authentication is successful, the access token is returned in the access_token
 * field of the auth response.
 *
 * Example of use: Unsuccessful auth (error will be returned by "error")
 * {
 *   "error": "access_denied",
 *   "error_description": "Invalid client_secret"
 * }
 *
 * Successful auth
 * {
 *   "access_token": "<generated token>",
 *   "expires_in": ...,
 *   "token_type": "Bearer"
 * }
 */
interface OAuthService {

    /**
     * Callback-based API for authorize
     */
    fun authorize(
        clientID: String,
        clientSecret: String,
        callback: Callback<AuthorizationData, Error>
    ): Call<*, *>

    /**
     * Coroutine-based API for authorize
     */
    suspend fun authorize(
        clientID: String,
        clientSecret: String
    ): Result<AuthorizationData, Error>

}
