/*
 * Holds a fetched token with its type, optional scope and expiry, which defaults to Int.MIN_VALUE
 * when absent.
 */
package com.ixletor.vstb7.platform.oauth2.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
@ConsistentCopyVisibility
data class AuthorizationData internal constructor(
    val accessToken: String,
    val tokenExpiresInSeconds: Int = Int.MIN_VALUE,
    val tokenType: String,
    val scope: String? = null
) {
    /**
     * EMPTY has an empty token and type, which isEmpty treats as empty data.
     */
    companion object {
        @JvmStatic
        val EMPTY = AuthorizationData(accessToken = "", tokenType = "")
    }
}
