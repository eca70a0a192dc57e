package com.ixletor.vstb7.platform

import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.http.Call
import com.ixletor.vstb7.platform.internal.PlatformAuthorizerImpl
import com.ixletor.vstb7.platform.oauth2.OAuthService
import com.ixletor.vstb7.platform.oauth2.model.AuthorizationData

/**
 * Interface used to authorize and authenticate platform clients.
 *
 * ```
 * val config = PlatformAuthConfig.Builder()
 *      .id(CLIENT_ID)
 *      .secret(CLIENT_SECRET)
 *      .xClientId(X_CLIENT_ID)
 *      .tokenEndPointURL(TOKEN_END_POINT)
 *      .build()
 *
 * val authorizer = PlatformAuthorizer.Builder()
 *     .withConfig(config)
 *     .userAuthorizationDelegate(authorizationDelegate)
 *     .build(this)
 *
 * // N.B. We can only have one instance of authorizer, and the attempt to create a second instance
 * //  throws an IllegalStateException. Use [PlatformAuthorizer.instance] to get its instance.
 * ```
 *
 */
interface PlatformAuthorizer {
    /**
     * Builder class to create a [PlatformAuthorizer] for general purposes
     *
     * ### Usage
     *
     * ```
     * val authConfig = PlatformAuthConfig.Builder()
     *      .id(CLIENT_ID)
     *      .secret(CLIENT_SECRET)
     *      .xClientId(X_CLIENT_ID)
     *      .tokenEndPointURL(TOKEN_END_POINT)
     *      .build()
     *
     * // Builder can create a [PlatformAuthorizer] instance for you.
     * val authorizer = PlatformAuthorizer.Builder()
     *      .withConfig(authConfig)
     *      .userAuthorizationDelegate(authorizationDelegate)
     *      .build(this)
     * ```
     */
    class Builder {

        /**
         * Required. build() throws IllegalArgumentException if withConfig() was never called.
         */
        private var platformAuthConfig: PlatformAuthConfig? = null

        /**
         * Required as well. It is checked after the config, so a missing config is reported first.
         */
        private var userAuthDelegate: UserAuthorizationDelegate? = null

        /**
         * Configures the receiver to use data associated with this [authConfig](PlatformAuthConfig)
         * instance.
         *
         * @param platformAuthConfig An instance of authentication credentials/data.
         * @return This builder instance.
         */
        fun withConfig(platformAuthConfig: PlatformAuthConfig): Builder {
            this.platformAuthConfig = platformAuthConfig
            return this
        }

        fun userAuthorizationDelegate(userAuthDelegate: UserAuthorizationDelegate): Builder {
            this.userAuthDelegate = userAuthDelegate
            return this
        }

        /**
         * Builds and returns [PlatformAuthorizer] instance.
         *
         * This builder manages instance internally, we can only have one instance of authorizer, and
         * the attempt to create a second instance throws an [IllegalStateException].
         * Use [PlatformAuthorizer.instance] to get its instance.
         */
        fun build(context:Any?): PlatformAuthorizer {

            // This runs before the builder's own fields are checked. A second build() therefore
            // throws IllegalStateException even when the config and delegate are complete.
            check(PlatformAuthorizer.internalInstance == null) { "PlatformAuthorizer can be built only once." }

            // If this or the next check fails, nothing is stored in internalInstance. A later
            // build() on a completed builder can then still succeed.
            val config: PlatformAuthConfig =
                requireNotNull(platformAuthConfig) { "PlatformConfig cannot be null" }

            val delegate: UserAuthorizationDelegate =
                requireNotNull(userAuthDelegate) { "UserAuthorizationDelegate cannot be null" }

            // The authorizer is created before it is published, so instance never refers to a
            // half-configured object.
            val authorizer = PlatformAuthorizerImpl(
                context,
                config,
                delegate
            )

            // This is the value the ClientRegistrationService and ContentAuthorizationService
            // builders read through instance by default. Until this line runs, creating either of
            // those builders throws IllegalArgumentException.
            PlatformAuthorizer.internalInstance = authorizer

            // The same object that instance now returns.
            return authorizer
        }
    }

    /**
     * The delegate that was required by Builder.build().
     */
    val userAuthorizationDelegate: UserAuthorizationDelegate

    /**
     * Get the configuration of the authorization service.
     *
     * @return Supplied configuration instance.
     */
    val platformAuthConfig: PlatformAuthConfig

    /**
     * Internal service instance of OAuth service.
     */
    val oAuthService: OAuthService

    /**
     * Makes an async request to get the authorization for this user.
     *
     * ```
     * authorizer.ensureAuthorization { data, error ->
     *          data?.let {
     *              // 👍🏻 On authorization success
     *              ...
     *          }
     *          ?: run {
     *              // 👎🏻 On authorization failure
     *              error?.let {
     *                  ...
     *              }
     *          }
     * }
     * ```
     */
    fun ensureAuthorization(
        callback: Callback<AuthorizationData, Error> = Callback { _, _-> }
    ): Call<*, *>?

    /**
     * Suspending variant to get the authorization for this user.
     *
     * ```
     * viewModelScope.launch {
     *   when (val result = authorizer.ensureAuthorization()) {
     *          is Result.Success -> {
     *              // 👍🏻 On authorization success
     *              ...
     *          }
     *          is Result.Failure -> {
     *              // 👎🏻 On authorization failure
     *              ...
     *          }
     *    }
     * }
     * ```
     */
    suspend fun ensureAuthorization(): Result<AuthorizationData, Error>

    /**
     * Disposes the resources and states held by platform authorizer.
     */
    fun dispose()

    /**
     * instance has no public setter. Only code in this module can assign internalInstance, which
     * Builder.build() does once.
     */
    companion object {
        /** Singleton instance of platform authorizer, or null if it has not been built. */
        @get:JvmName("instance")
        val instance: PlatformAuthorizer?
            get() = internalInstance

        /** Same as [instance]; the form Java callers and older Kotlin callers use. */
        fun getInstance(): PlatformAuthorizer? = internalInstance

        /** internal instance of platform authorizer */
        internal var internalInstance: PlatformAuthorizer? = null
    }
}
