package com.ixletor.vstb7.platform

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.jwt.Algorithm
import com.ixletor.vstb7.platform.internal.ContentAuthorizationServiceImpl
import com.ixletor.vstb7.platform.model.ContentAuthorizationRequest
import com.ixletor.vstb7.platform.model.ContentAuthorizationToken
import com.ixletor.vstb7.platform.model.LicenseRefreshRequest
import com.ixletor.vstb7.platform.model.LicenseRefreshResponse

/**
 * The purpose of this Service is to handle the Content Authorization for the Application within the
 * platform. This service is managed through the [ContentAuthorizer] at runtime.
 *
 * ### Overview
 *
 * ⚠️[PlatformAuthorizer] initialization is mandatory prior calling
 * [ContentAuthorizationService.authorize] for application.
 *
 * ```
 * val platformAuthConfig: PlatformAuthConfig = ...
 * val authorizer = PlatformAuthorizer.Builder()
 *      .withConfig(platformAuthConfig)
 *      .userAuthorizationDelegate(userAuthorizationDelegate)
 *      .build(context)
 * ```
 *
 * Creating a [ContentAuthorizationService].
 *
 * ```
 * val authorizationService = ContentAuthorizationService.Builder()
 *      .contentAuthServiceEndPoint(contentAuthEndPoint)
 *      .licenseRefreshServiceEndPoint(licenseRefreshEndPoint)    // optional
 *      .build()
 * ```
 * Requesting [ContentAuthorizationService] to authorize content for playback
 *
 * ```
 *      viewModelScope.launch {
 *          when (val result = authorizationService.authorize(
 *              request, headers, signingAlgorithm, tokenExpiryInSeconds))
 *          {
 *              is Result.Success -> {
 *                  // Logic for successful result
 *              }
 *              is Result.Failure -> {
 *                  // Logic for error
 *              }
 *          }
 *      }
 * ```
 */
interface ContentAuthorizationService {
    /**
     * Builder class to create a service of type [ContentAuthorizationService]
     *
     * Throws [IllegalArgumentException] if no [PlatformAuthorizer] has been built.
     *
     * ### Overview
     * This builder can create a [ContentAuthorizationService] instance for you.
     *
     * ```
     * val contentAuthorizationService = ContentAuthorizationService.Builder()
     *      .contentAuthServiceEndPoint(contentAuthServiceEndPoint)
     *      .licenseRefreshServiceEndPoint(licenseRefreshServiceEndPoint)
     *      .build()
     * ```
     */
    class Builder(
        private val platformAuthorizer: PlatformAuthorizer = requireNotNull(PlatformAuthorizer.instance) {
            "PlatformAuthorizer is required"
        }
    ) {
        // Unlike ClientRegistrationService.Builder, build() does not check this value. If
        // contentAuthServiceEndPoint() is never called, the empty string reaches the
        // implementation unchanged.
        private var contentAuthServiceEndPointURL: String = ""
        // Null means no license refresh end point is configured. It stays null unless
        // licenseRefreshServiceEndPoint() is given a value.
        private var licenseRefreshServiceEndPointURL: String? = null

        /**
         * This is the end point for the content authorization API.
         *
         * @param endpointURL End point to be used for content authorization
         * @return This builder with the supplied end point.
         */
        fun contentAuthServiceEndPoint(endpointURL: String) = this.apply {
            // No validation happens here or in build(). Repeated calls overwrite, so the last
            // value wins.
            contentAuthServiceEndPointURL = endpointURL
        }

        /**
         * This is the end point for the license refresh API used by
         * [com.ixletor.vstb7.platform.ContentAuthorizationService.refreshLicense].
         *
         * @param endpointURL End point to be used for calling the license refresh.
         *
         * @return This builder with the supplied end point.
         */
        fun licenseRefreshServiceEndPoint(endpointURL: String?) = this.apply {
            // Accepts null so ContentAuthorizer.Builder can pass its optional end point straight
            // through. Passing null clears any end point set earlier.
            licenseRefreshServiceEndPointURL = endpointURL
        }

        /**
         * Creates the [ContentAuthorizationService] from this configured [Builder].
         *
         * @return The Service which you can use to make calls for authorizing a content
         */
        fun build() : ContentAuthorizationService {
            // Nothing here can throw. The only failure point of this builder is its constructor,
            // which throws IllegalArgumentException when no PlatformAuthorizer has been built.
            return ContentAuthorizationServiceImpl(
                contentAuthServiceEndPointURL,
                licenseRefreshServiceEndPointURL,
                platformAuthorizer
            )
        }
    }

    /**
     * Authorizes the content and returns some metadata important for rental and purchase flow
     *
     * This authorization requires a registered client(id), which should be obtainable using the
     * method [com.ixletor.vstb7.platform.ClientRegistrationService.registerClient]
     *
     * @param request          [ContentAuthorizationRequest]
     *
     * @param headers          Additional headers which will be added to the request
     *
     * @param signingAlgorithm [Algorithm]
     *                         The Signing Algorithm for the JWT token.
     *
     * @param tokenExpiryInSeconds token expiration time in seconds
     *
     * @return Result with the [ContentAuthorizationToken] on success, or the error on failure.
     */
    suspend fun authorize(
        request: ContentAuthorizationRequest,
        headers: Map<String, String>?,
        signingAlgorithm: Algorithm,
        tokenExpiryInSeconds: Long
    ): Result<ContentAuthorizationToken, Error>

    /**
     * Obtains the license to play the locked stream of Rental flow content
     *
     * This authorization requires a registered client(id), which should be obtainable using the
     * method [com.ixletor.vstb7.platform.ClientRegistrationService.registerClient]
     *
     * @param request          [LicenseRefreshRequest]
     *
     * @param headers          Additional headers which will be added to the request
     *
     * @param signingAlgorithm [Algorithm]
     *                         The Signing Algorithm for the JWT token.
     *
     * @param tokenExpiryInSeconds token expiration time in seconds
     *
     * @return Result with the [LicenseRefreshResponse] on success, or the error on failure.
     */
    suspend fun refreshLicense(
        request: LicenseRefreshRequest,
        headers: Map<String, String>?,
        signingAlgorithm: Algorithm,
        tokenExpiryInSeconds: Long
    ): Result<LicenseRefreshResponse, Error>
}
