package com.ixletor.vstb7.jwt

class JWTHeaderBuilder {
    /**
     * Keeps insertion order, so JSON keys follow call order. Calling a setter again replaces the
     * earlier value.
     */
    private val headerJSON = mutableMapOf<String, Any>()

    /**
     * Type of token
     */
    fun typ(type: String) {
        headerJSON["typ"] = type
    }

    /**
     * Content Type of the token
     */
    fun cty(contentType: String) {
        headerJSON["cty"] = contentType
    }

    /**
     * Algorithm used to sign the token
     */
    fun alg(algorithm: String) {
        headerJSON["alg"] = algorithm
    }

    /**
     * Unique key identifier. Used by the server to select the correct
     * key for validating the signature
     */
    fun kid(keyID: String) {
        headerJSON["kid"] = keyID
    }

    internal fun has(key: String) = headerJSON.containsKey(key)

    internal fun get() = JWTMapJsonAdapter().toJson(headerJSON)
}
