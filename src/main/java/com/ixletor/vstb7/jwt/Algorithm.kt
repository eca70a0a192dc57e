/*
 * Signing algorithms for JWTs. Each pairs the name written to the header's alg field with a JCA
 * name, and createSignatureFor uses that JCA name both to pick the Mac and to label the key.
 */
package com.ixletor.vstb7.jwt

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

internal const val JWT_ALGORITHM_HMAC_SHA256 = "HS256"
internal const val ALGORITHM_HMAC_SHA256 = "HmacSHA256"

private const val JWT_PART_SEPARATOR = '.'.toByte()

sealed class Algorithm(val name: String, val description: String) {
    abstract fun sign(headerBytes: ByteArray, payloadBytes: ByteArray): ByteArray

    object NONE : Algorithm("none", "NONE") {
        // An unsecured token has an empty signature part.
        override fun sign(headerBytes: ByteArray, payloadBytes: ByteArray) = ByteArray(0)
    }
}

internal fun Algorithm.createSignatureFor(
    secretBytes: ByteArray,
    headerBytes: ByteArray,
    payloadBytes: ByteArray
): ByteArray =
    with(Mac.getInstance(description)) {
        init(SecretKeySpec(secretBytes, description))
        update(headerBytes)
        // The separator byte makes the MAC input exactly header.payload, as the two parts appear
        // in the token text.
        update(JWT_PART_SEPARATOR)
        doFinal(payloadBytes)
    }
