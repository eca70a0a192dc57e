/*
 * Requests content authorization tokens and license refreshes from platform services as authorized
 * POSTs that carry a freshly signed device JWS in the X-Device-Id header. Both operations build
 * the header map and describe the request and response types for serialization. They then send
 * through an authorized HTTP call and reduce the single-data envelope to a Result. A license
 * refresh is sent only when its optional endpoint was supplied at construction.
 */
package com.ixletor.vstb7.platform.internal

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.jwt.Algorithm
import com.ixletor.vstb7.jwt.JWTCreator
import com.ixletor.vstb7.platform.ContentAuthorizationService
import com.ixletor.vstb7.platform.PlatformAuthorizer
import com.ixletor.vstb7.platform.awaitPlatformResult
import com.ixletor.vstb7.platform.model.ContentAuthorizationRequest
import com.ixletor.vstb7.platform.model.ContentAuthorizationToken
import com.ixletor.vstb7.platform.model.LicenseRefreshRequest
import com.ixletor.vstb7.platform.model.LicenseRefreshResponse
import com.ixletor.vstb7.platform.model.SingleDataResponse
import com.ixletor.vstb7.platform.platformServiceTime
import com.ixletor.vstb7.platform.resolveServiceSingleDataResult
import com.squareup.moshi.Types
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit

class ContentAuthorizationServiceImpl(
    private val contentAuthServiceEndpointURL: String,
    private val licenseRefreshServiceEndpointURL: String? = null,
    private val platformAuthorizer: PlatformAuthorizer
) : ContentAuthorizationService {

    override suspend fun authorize(
        request: ContentAuthorizationRequest,
        headers: Map<String, String>?,
        signingAlgorithm: Algorithm,
        tokenExpiryInSeconds: Long
    ): Result<ContentAuthorizationToken, Error> {
        // Caller-supplied headers are applied after the signed device header and may replace it.
        val header = mutableMapOf(
            "X-Device-Id" to generateDeviceJWS(signingAlgorithm, tokenExpiryInSeconds, request.deviceID)
        ).apply {
            headers?.let {
                putAll(it)
            }
        }

        // The parameterized type keeps ContentAuthorizationToken visible to the JSON adapter
        // despite type erasure.
        val responseType: Type = Types.newParameterizedType(SingleDataResponse::class.java, ContentAuthorizationToken::class.java)
        val requestType: Type = ContentAuthorizationRequest::class.java

        return AuthorizedHttpCall(
            platformAuthorizer,
            platformHttpClient,
            requestType,
            responseType,
            platformHttpClient.callWith<ContentAuthorizationRequest, SingleDataResponse<ContentAuthorizationToken>>(requestType, responseType) {
                url(contentAuthServiceEndpointURL)
                pathSegment("media/content/authorize")
                headers(header)
                post(request)
            }
        ).awaitPlatformResult().resolveServiceSingleDataResult()
    }

    /**
     * Builds its header the same way as authorize, signing request.deviceId. The endpoint check
     * comes after the JWS is created, so signing still runs when the request is then refused.
     */
    override suspend fun refreshLicense(request: LicenseRefreshRequest, headers: Map<String, String>?, signingAlgorithm: Algorithm, tokenExpiryInSeconds: Long): Result<LicenseRefreshResponse, Error> {
        val header = mutableMapOf(
            "X-Device-Id" to generateDeviceJWS(signingAlgorithm, tokenExpiryInSeconds, request.deviceId)
        ).apply {
            headers?.let {
                putAll(it)
            }
        }

        return this@ContentAuthorizationServiceImpl.licenseRefreshServiceEndpointURL?.let { endpointUrl ->
            val responseType: Type = Types.newParameterizedType(SingleDataResponse::class.java, LicenseRefreshResponse::class.java)
            val requestType: Type = LicenseRefreshRequest::class.java

            AuthorizedHttpCall(
                platformAuthorizer,
                platformHttpClient,
                requestType,
                responseType,
                platformHttpClient.callWith<LicenseRefreshRequest, SingleDataResponse<LicenseRefreshResponse>>(requestType, responseType) {
                    url(endpointUrl)
                    pathSegment("media/license/refresh")
                    headers(header)
                    post(request)
                }
            ).awaitPlatformResult().resolveServiceSingleDataResult()
        } ?: Result.Failure(Error(262, "License Refresh Service Endpoint URL not set"))
    }

    /**
     * Creates a compact JWS that states the device id, audience, issue time and expiry, signed
     * with the caller's algorithm.
     */
    private fun generateDeviceJWS(
        signingAlgorithm: Algorithm,
        tokenExpiryInSeconds: Long,
        deviceID: String
    ) : String {
        // Uses platformServiceTime() when it is positive and otherwise falls back to the device
        // clock.
        val currentTimeInMilliSeconds = platformServiceTime().run { if (this > 0L) this else System.currentTimeMillis() }

        return JWTCreator.create {
            algorithm(signingAlgorithm)

            payload {
                customClaim("deviceId", deviceID)
                aud("playback-auth-service")
                iat(currentTimeInMilliSeconds)
                // Expiry is the issue time plus the given seconds converted to milliseconds, so
                // with iat 1,000,000 and 300 seconds, exp is 1,300,000. A zero or negative expiry
                // puts exp at or before iat.
                exp(currentTimeInMilliSeconds + TimeUnit.SECONDS.toMillis(tokenExpiryInSeconds))
            }
        }.jws()
    }
}
