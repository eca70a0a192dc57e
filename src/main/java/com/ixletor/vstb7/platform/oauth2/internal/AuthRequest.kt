/*
 * Builds the form body for a client-credentials token request as five indexed name and value
 * pairs. Three values are fixed, and two carry the client's ID and secret.
 */
package com.ixletor.vstb7.platform.oauth2.internal

import com.ixletor.vstb7.http.FormRequestBody

internal data class AuthRequest(
    val clientID: String,
    val clientSecret: String
) : FormRequestBody {

    /**
     * Valid indexes are 0 through 4, matching count. Any other index throws
     * IllegalArgumentException.
     */
    override fun formFieldEntryAt(index: Int): Pair<String, String> {
        return when (index) {
            0 -> "audience" to "edge-service"
            1 -> "grant_type" to "client_credentials"
            2 -> "client_id" to clientID
            3 -> "client_secret" to clientSecret
            4 -> "scope" to "offline openid"
            else -> throw IllegalArgumentException("invalid index")
        }
    }

    override fun isFormFieldEncoded(index: Int): Boolean = true

    override val count: Int = 5

}
