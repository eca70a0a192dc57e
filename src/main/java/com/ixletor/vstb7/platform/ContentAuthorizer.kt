package com.ixletor.vstb7.platform

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.platform.internal.ContentAuthorizerImpl
import com.ixletor.vstb7.platform.model.ClientRegistrationToken
import com.ixletor.vstb7.platform.model.ContentAuthorizationToken
import com.ixletor.vstb7.platform.model.LicenseRefreshRequest
import com.ixletor.vstb7.platform.model.LicenseRefreshResponse
import com.ixletor.vstb7.platform.model.PlatformAsset

/**
 * The purpose of Content Authorization is to validate the Device information and register it with
 * the platform, provide the Application with a Device Token and authorize content playback.
 *
 * ### Overview
 *
 * ⚠️[PlatformAuthorizer] initialization is mandatory prior using this authorizer.
 *
 * ```
 * val platformAuthConfig: PlatformAuthConfig = ...
 * val authorizer = PlatformAuthorizer.Builder()
 *      .withConfig(platformAuthConfig)
 *      .userAuthorizationDelegate(userAuthorizationDelegate)
 *      .build(context)
 * ```
 *
 * ```
 * val contentAuthorizer = ContentAuthorizer.Builder(
 *          context,
 *          clientRegistrationEndPoint,
 *          contentAuthorizationEndPoint,
 *          licenseRefreshEndPoint)
 *      .build()
 *
 * viewModelScope.launch {
 *      when (val result = contentAuthorizer.authorizePlayback(platformAsset, headers)) {
 *          is Result.Success -> {
 *              // Logic for successful result
 *          }
 *          is Result.Failure -> {
 *              // Logic for error
 *          }
 *      }
 * }
 * ```
 */
interface ContentAuthorizer {
    /**
     * Builder class to create a [ContentAuthorizer]
     *
     * @param context
     *      The application context.
     *
     * @param clientRegistrationEndPoint
     *      The client registration service end point.
     *
     * @param contentAuthorizationEndPoint
     *      The Content Authorization service end point.
     *
     * @param licenseRefreshEndPoint
     *      The optional license refresh service end point.
     */
    class Builder(
        private val context: Any?,
        private val clientRegistrationEndPoint: String,
        private val contentAuthorizationEndPoint: String,
        private val licenseRefreshEndPoint: String? = null
    ) {
        /** Platform client describing this device. */
        private var platformClient: PlatformClient = PlatformClient.Default

        /** Optional platform client describing the physical device. */
        private var platformProxyClient: PlatformClient? = null

        /**
         * Sets the platform client describing this device.
         */
        fun platformClient(platformClient: PlatformClient) =
            apply { this.platformClient = platformClient }

        /**
         * Sets the platform client describing the physical device. Not set by default.
         */
        fun platformProxyClient(platformProxyClient: PlatformClient) =
            apply { this.platformProxyClient = platformProxyClient }

        /**
         *
         * Builds and returns a [ContentAuthorizer] instance.
         *
         * @throws IllegalArgumentException if [clientRegistrationEndPoint] is empty or no
         * [PlatformAuthorizer] has been built.
         */
        fun build(): ContentAuthorizer {
            // Built first, so an empty clientRegistrationEndPoint or a missing PlatformAuthorizer
            // throws IllegalArgumentException here, before the content authorization service is
            // created. Each nested Builder() reads PlatformAuthorizer.instance on its own.
            val clientRegistrationService = ClientRegistrationService.Builder()
                .endpoint(clientRegistrationEndPoint)
                .build()

            // Unlike the registration end point, an empty contentAuthorizationEndPoint is not
            // rejected. A null licenseRefreshEndPoint is passed through as "not configured".
            val contentAuthorizationService =
                ContentAuthorizationService
                    .Builder()
                    .contentAuthServiceEndPoint(
                        contentAuthorizationEndPoint
                    )
                    .licenseRefreshServiceEndPoint(licenseRefreshEndPoint)
                    .build()

            // platformClient is PlatformClient.Default unless it was set. platformProxyClient
            // stays null unless it was set. Its setter takes a non-null value, so once set on this
            // builder it cannot be reset to null.
            return ContentAuthorizerImpl(
                clientRegistrationService,
                contentAuthorizationService,
                platformClient,
                platformProxyClient
            )
        }
    }

    /**
     * Registers your platform client with the configured client registration end point.
     *
     * @return Result with the [ClientRegistrationToken] on success, or the error on failure.
     */
    suspend fun ensureDeviceRegistration(): Result<ClientRegistrationToken, Error>

    /**
     * Refreshes the license of rental content.
     *
     * @param licenseRefreshRequest The license refresh request.
     * @param headers Additional headers which will be added to the request
     *
     * @return Result with the [LicenseRefreshResponse] on success, or the error on failure.
     */
    suspend fun licenseRefresh(
        licenseRefreshRequest: LicenseRefreshRequest,
        headers: Map<String, String>?
    ): Result<LicenseRefreshResponse, Error>

    /**
     * Authorizes the playback of the given asset.
     *
     * @param platformAsset The asset to be played.
     * @param headers Additional headers which will be added to the request
     *
     * @return Result with the [ContentAuthorizationToken] on success, or the error on failure.
     */
    suspend fun authorizePlayback(
        platformAsset: PlatformAsset,
        headers: Map<String, String>?
    ): Result<ContentAuthorizationToken, Error>

    /**
     * Invalidates the device token.
     *
     * ⚠️This should be limitedly used by advanced users who knows what's going on under the hood.
     */
    fun invalidateDeviceToken()
}
