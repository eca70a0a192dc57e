/*
 * Checks the compact JWS strings JWTCreator makes: URL-safe unpadded Base64 parts, claim JSON in
 * the order the claims were given, an HMAC-SHA256 signature over header.payload, and an empty
 * signature when no algorithm is set.
 */
package com.ixletor.vstb7.jwt

import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class JWTCreatorTest {
    @Test
    fun jwsIsUrlSafeUnpaddedBase64SignedWithHmacSha256() {
        val secret = "secret".toByteArray()
        val token = JWTCreator.create {
            algorithm(HMACAlgorithm(secret))
            payload {
                sub("user")
                customClaim("k", "??>") // standard Base64 of the payload holds a '/'
                // exp takes milliseconds and is written as whole seconds, so 90_500 becomes 90.
                exp(90_500)
            }
        }.jws()

        val (header, payload, signature) = token.split('.')
        // None of '+', '/', '=' or a line break may appear: URL-safe alphabet, no padding, no
        // wrapping.
        assertTrue(token, token.none { it in "+/=\n" })
        val decoder = Base64.getUrlDecoder()
        assertTrue(String(decoder.decode(header)).startsWith("""{"alg":"HS256""""))
        assertEquals("""{"sub":"user","k":"??>","exp":90}""", String(decoder.decode(payload)))
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }
        // Recomputes the MAC over the ASCII text "header.payload" and compares it with the decoded
        // third part.
        assertArrayEquals(mac.doFinal("$header.$payload".toByteArray()), decoder.decode(signature))
    }

    @Test
    fun unsecuredJwsHasAnEmptySignature() {
        // Kotlin's split keeps the trailing empty part, so a token ending in '.' still yields
        // three pieces.
        val (header, payload, signature) = JWTCreator.create { payload { sub("user") } }.jws().split('.')
        val decoder = Base64.getUrlDecoder()
        assertEquals(listOf("""{"alg":"none"}""", """{"sub":"user"}""", ""), listOf(String(decoder.decode(header)), String(decoder.decode(payload)), signature))
    }
}
