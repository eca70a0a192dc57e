package com.ixletor.vstb7.jwt

import com.ixletor.vstb7.util.BASE64_URL_SAFE
import com.ixletor.vstb7.util.encodeBase64

/**
 * Delegate to the relevant algorithm to create a Signature for the provided key
 * and to specify other data fields such as algorithm used and expiration time
 *
 */
class JWTCreator(
    private val algorithm: Algorithm,
    private val headerJson: String,
    private val payloadJson: String
) {

    companion object {

        /**
         * Create a JWT specification from the given builder configuration
         */
        @JvmStatic
        fun create(jwtBuilderConfig: JWTBuilder.() -> Unit): JWTCreator =
            JWTBuilder().apply(jwtBuilderConfig).get(true)
    }

    /**
     * Return a tokenized JSON Web Signature
     */
    fun jws(): String {
        val header = encodeBase64(headerJson.toByteArray(), BASE64_URL_SAFE, true)
        val payload = encodeBase64(payloadJson.toByteArray(), BASE64_URL_SAFE, true)
        val headerBytes = header.toByteArray()
        val payloadBytes = payload.toByteArray()
        // The signature covers the encoded header and payload strings, not the raw JSON, so they
        // must be the exact bytes placed in the token.
        return "$header.$payload.${encodeBase64(algorithm.sign(headerBytes, payloadBytes), BASE64_URL_SAFE, true)}"
    }

    /**
     * Return a tokenized JSON web Encryption
     */
    private fun jwe(): String = TODO()
}
