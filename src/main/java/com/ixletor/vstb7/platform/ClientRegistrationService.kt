package com.ixletor.vstb7.platform

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.platform.internal.ClientRegistrationServiceImpl
import com.ixletor.vstb7.platform.model.ClientRegistrationToken

/**
 * The purpose of Client Registration Service is to validate the Device information and register it
 * with the platform and provide the Application with a unique Identifier which it can use in
 * validations made using the Content Authorization Service.
 *
 * ### Overview
 *
 * ⚠️[PlatformAuthorizer] initialization is mandatory prior calling
 * [ClientRegistrationService.registerClient] for application.
 *
 * ```
 * val platformAuthConfig: PlatformAuthConfig = ...
 * val authorizer = PlatformAuthorizer.Builder()
 *      .withConfig(platformAuthConfig)
 *      .userAuthorizationDelegate(userAuthorizationDelegate)
 *      .build(context)
 * ```
 *
 * Using the builder to setup a [ClientRegistrationService].
 * ```
 * val clientRegistrationService = ClientRegistrationService.Builder()
 *      .endpoint(clientRegistrationEndPoint)
 *      .build()
 * ```
 *
 * Registering your app and device with [ClientRegistrationService]
 *```
 * viewModelScope.launch {
 *      when (val result =
 *          clientRegistrationService.registerClient(platformClient, null)) {
 *
 *          is Result.Success -> {
 *              // Logic for successful result
 *              val token = result.value
 *          }
 *
 *          is Result.Failure -> {
 *              // Logic for error
 *              val error = result.error
 *          }
 *      }
 * }
 *```
 */
interface ClientRegistrationService {

    /**
     * Builder class to create a service of type [ClientRegistrationService]
     *
     * Throws [IllegalArgumentException] if you don't provide all the needed details to set up the
     * Service.
     *
     * (Requires a built instance of [PlatformAuthorizer])
     *
     * ### Overview
     * Creating a [ClientRegistrationService] service
     *
     * ```
     * // Builder can create a [ClientRegistrationService] instance for you.
     *
     * val clientRegistrationService = ClientRegistrationService.Builder()
     *      .endpoint(clientRegistrationEndPoint)
     *      .build()
     * ```
     */
    class Builder(
        private val platformAuthorizer: PlatformAuthorizer = requireNotNull(PlatformAuthorizer.instance) {
            "PlatformAuthorizer is required"
        }
    ) {
        // An empty string means "not set". build() rejects it, so endpoint() must be called with a
        // non-empty value first. Only emptiness is checked; a blank or malformed URL still passes.
        private var endpointURL: String = ""

        /**
         * This is the end point for the client registration API.
         *
         * @param url End point to be used for calling the client registration API
         *
         * @return This builder with the supplied end point.
         */
        fun endpoint(url: String) = this.apply { endpointURL = url }

        /**
         * Creates the [ClientRegistrationService] from this configured [Builder].
         *
         * Throws an [IllegalArgumentException] if the end point is empty.
         *
         * @return The service to make calls for registering a client
         */
        fun build(): ClientRegistrationService {
            // The PlatformAuthorizer check already ran when Builder() was constructed, because the
            // default argument is evaluated then. So a missing authorizer fails before this line,
            // and only a missing endpoint fails here, with require's default message.
            require(endpointURL.isNotEmpty())
            // The authorizer handed over is the one captured when this Builder was created, not
            // the value of PlatformAuthorizer.instance at build time.
            return ClientRegistrationServiceImpl(
                endpointURL,
                platformAuthorizer
            )
        }
    }

    /**
     * Registers the client with the platform and returns its registration token.
     *
     * @param platformClient   Platform specific data (manufacturer, model, os and its version)
     *        and unique device id
     * @param platformProxyClient Optional platform client of the physical device
     *
     * @return Result with the [ClientRegistrationToken] on success, or the error on failure.
     */
    suspend fun registerClient(
        platformClient: PlatformClient,
        platformProxyClient: PlatformClient?
    ): Result<ClientRegistrationToken, Error>
}
