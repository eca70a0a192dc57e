/*
 * Holds one token-endpoint reply, in either the error shape or the success shape, with every field
 * optional and mapped from its snake_case JSON name.
 */
package com.ixletor.vstb7.platform.oauth2.internal

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * An absent expires_in leaves tokenExpiresInSeconds at Int.MIN_VALUE rather than 0, and absent
 * strings stay null.
 */
@JsonClass(generateAdapter = true)
internal data class AuthResponse(
    @param:AuthorizationFailureType
    @param:Json(name = "error")
    val error: String? = null,

    @param:Json(name = "error_description")
    val errorDescription: String? = null,

    @param:Json(name = "error_uri")
    val errorUri: String? = null,

    @param:Json(name = "access_token")
    val accessToken: String? = null,

    @param:Json(name = "expires_in")
    val tokenExpiresInSeconds: Int = Int.MIN_VALUE,

    @param:Json(name = "token_type")
    val tokenType: String? = null,

    val scope: String? = null
)
