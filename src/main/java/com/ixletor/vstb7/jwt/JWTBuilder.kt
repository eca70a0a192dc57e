/*
 * Collects an algorithm, header fields and payload claims through lambda-configured builders. get
 * then builds a JWTCreator, adding alg and typ defaults to the header only when the caller has not
 * set them.
 */
package com.ixletor.vstb7.jwt

class JWTBuilder {
    private var algorithm: Algorithm = Algorithm.NONE
    private var headerBuilder: JWTHeaderBuilder = JWTHeaderBuilder()
    private val payloadBuilder: JWTPayloadBuilder = JWTPayloadBuilder()

    fun algorithm(algorithm: Algorithm) {
        this.algorithm = algorithm
    }

    fun header(headerBuilderConfigure: JWTHeaderBuilder.() -> Unit) {
        headerBuilderConfigure(headerBuilder)
    }

    fun payload(payloadBuilderConfigure: JWTPayloadBuilder.() -> Unit) {
        payloadBuilderConfigure(payloadBuilder)
    }

    internal fun get(ignoreType: Boolean = false) = JWTCreator (
        algorithm = algorithm,
        headerJson = headerBuilder.apply {
            // Values set explicitly in the header block win, so with Algorithm.NONE and no alg set
            // the header gets alg "none".
            if (!headerBuilder.has("alg")) {
                alg(algorithm.name)
            }
            // JWTCreator.create passes true, so tokens built through it carry no typ unless the
            // header block sets one.
            if (!ignoreType) {
                if (!headerBuilder.has("typ")) {
                    typ("JWT")
                }
            }
        }.get(),
        payloadJson = payloadBuilder.get()
    )
}
