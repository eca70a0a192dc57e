package com.ixletor.vstb7.jwt

class JWTPayloadBuilder {
    /**
     * Keeps insertion order, so claims appear in the order they were set. Setting a claim again
     * replaces it.
     */
    private val payloadJSON = mutableMapOf<String, Any>()

    /**
     * Identifies the principal that issued the JWT
     */
    fun iss(issuer: String) {
        payloadJSON["iss"] = issuer
    }

    /**
     * identifies the principal that is the subject of the JWT
     */
    fun sub(subject: String) {
        payloadJSON["sub"] = subject
    }

    /**
     * identifies the recipients that the JWT for which it is intended
     */
    fun aud(audience: String) {
        payloadJSON["aud"] = audience
    }

    /**
     * identifies the expiration time on or after which the JWT MUST NOT be accepted for processing.
     * Passing [expiryEpochTime] in milliseconds.
     */
    fun exp(expiryEpochTime: Long) {
        // Integer division truncates to whole seconds, so 90_500 ms gives 90.
        payloadJSON["exp"] = expiryEpochTime/1000
    }

    /**
     * identifies the time before which the JWT MUST NOT be accepted for processing.
     * Passing [notBeforeEpochTime] in milliseconds.
     */
    fun nbf(notBeforeEpochTime: Long) {
        // Truncated to seconds the same way as exp.
        payloadJSON["nbf"] = notBeforeEpochTime/1000
    }

    /**
     * identifies the time at which the JWT was issued.
     * Passing [issueAtEpochTime] in milliseconds.
     */
    fun iat(issueAtEpochTime: Long) {
        // Truncated to seconds the same way as exp.
        payloadJSON["iat"] = issueAtEpochTime/1000
    }

    /**
     * provides a unique identifier for the JWT
     */
    fun jti(jwtID: String) {
        payloadJSON["jti"] = jwtID
    }

    /**
     * private custom claims in the JWT
     */
    fun customClaim(claimKey: String, claimValue: Any) {
        // A custom key can overwrite a registered claim such as exp. Values other than numbers and
        // booleans are serialized as strings.
        payloadJSON[claimKey] = claimValue
    }

    internal fun get() = JWTMapJsonAdapter().toJson(payloadJSON)
}
