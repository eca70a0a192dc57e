package com.ixletor.vstb7.jwt

/**
 * Construct a HS256 [Algorithm] and sign JWTs using this secret
 *
 * @param secretBytes text to sign with
 */
class HMACAlgorithm(private val secretBytes: ByteArray) :
        Algorithm(JWT_ALGORITHM_HMAC_SHA256, ALGORITHM_HMAC_SHA256) {
    /**
     * HMAC-SHA256 over the bytes "header.payload", with a new Mac for each call.
     */
    override fun sign(headerBytes: ByteArray, payloadBytes: ByteArray) =
        createSignatureFor(secretBytes, headerBytes, payloadBytes)
}
