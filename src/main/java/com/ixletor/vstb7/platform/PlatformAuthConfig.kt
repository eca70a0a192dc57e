package com.ixletor.vstb7.platform

/**
 * This is the information needed as a configuration for making [PlatformAuthorizer].
 *
 * It contains the client id, the client secret, the *"X-Client-Id"* request header value and the
 * token end point.
 *
 * ### Usage
 *
 * ```
 * // Builder can create instance of this class for you.
 * val platformAuthConfig = PlatformAuthConfig.Builder()
 *      .id(CLIENT_ID)
 *      .secret(CLIENT_SECRET)
 *      .tokenEndPointURL(TOKEN_END_POINT)
 *      .xClientId(X_CLIENT_ID)
 *      .build()
 * ```
 */
class PlatformAuthConfig private constructor(
    /** The client id of the app. */
    val id: String,
    /** The client secret of the app. */
    val secret: String,
    /** The *"X-Client-Id"* request header value. */
    val xClientID: String,
    /** Token *EndPoint URL*. */
    val tokenEndPoint: String,
) {
    /**
     * Builder class to create a config of type [PlatformAuthConfig]
     *
     * ### Usage
     *
     * ```
     * val platformAuthConfig = PlatformAuthConfig.Builder()
     *      .id(CLIENT_ID)
     *      .secret(CLIENT_SECRET)
     *      .tokenEndPointURL(TOKEN_END_POINT)
     *      .xClientId(X_CLIENT_ID)
     *      .build()
     * ```
     */
    class Builder {
        /**
         * All four fields start as null so build() can tell "never set" from "set". Any supplied
         * string, including an empty one, is accepted.
         */
        private var clientID: String? = null
        private var clientSecret: String? = null
        private var xClientID: String? = null
        private var tokenEndPoint: String? = null


        /**
         * This is the *client id* that you registered with the platform.
         * @param clientID Your client id for authorization.
         *
         * @return This builder with the supplied ID
         */
        fun id(clientID: String) = this.apply { this.clientID = clientID }

        /**
         * This is the *client secret* that you registered with the platform.
         * @param clientSecret Your client secret for authorization.
         *
         * @return This builder with the supplied secret
         */
        fun secret(clientSecret: String) = this.apply { this.clientSecret = clientSecret }

        /**
         * This is the *"X-Client-Id"* request header value that you registered with the platform.
         * @param xClientID Your client id for request header *"X-Client-Id"*
         *
         * @return This builder with the supplied header value
         */
        fun xClientId(xClientID: String) = this.apply { this.xClientID = xClientID }


        /**
         * This is the token end point used by [PlatformAuthorizer].
         *
         * @param tokenEndPoint A string with the full token end point URL.
         *
         * @return This builder with the supplied end point.
         */
        fun tokenEndPointURL(tokenEndPoint: String) = this.apply { this.tokenEndPoint = tokenEndPoint }

        /**
         * This is a configured [Builder] for getting a respective [PlatformAuthConfig].
         *
         * @throws [IllegalArgumentException] if you don't provide all the needed details.
         *
         * @return Prepared config
         */
        fun build() : PlatformAuthConfig {
            // The checks run in this order, so when several values are missing, the exception
            // reports only the first one, starting with the client ID. requireNotNull throws
            // IllegalArgumentException.
            val clientID = requireNotNull(this.clientID) {
                "Client ID cannot be null"
            }

            val clientSecret = requireNotNull(this.clientSecret) {
                "Client Secret cannot be null"
            }

            // A raw triple-quoted string lets the header name keep its double quotes without
            // escaping.
            val xClientID = requireNotNull(this.xClientID) {
                """"X-Client-Id" request header value cannot be null"""
            }

            val tokenEndPoint = requireNotNull(this.tokenEndPoint) {
                "Token EndPoint URL cannot be null"
            }

            // Arguments must follow the constructor order: id, secret, xClientID, tokenEndPoint.
            // All four are Strings, so swapping two would still compile.
            return PlatformAuthConfig(clientID, clientSecret, xClientID, tokenEndPoint)
        }
    }
}
