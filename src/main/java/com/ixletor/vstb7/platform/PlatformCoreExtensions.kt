/*
 * Holds suspend helpers that make authorized platform requests. Each helper builds a call with
 * platformHttpClient.callWith, passing the endpoint, path and method. It wraps that call in
 * AuthorizedHttpCall together with the PlatformAuthorizer and the Moshi request and response
 * types. It then awaits the platform result and unwraps the SingleDataResponse envelope through
 * resolveServiceSingleDataResult into a Result of the payload or an Error.
 */
package com.ixletor.vstb7.platform

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.platform.internal.AuthorizedHttpCall
import com.ixletor.vstb7.platform.internal.platformHttpClient
import com.ixletor.vstb7.platform.model.AdobePrimetimeAuthRequest
import com.ixletor.vstb7.platform.model.AdobePrimetimeAuthResponse
import com.ixletor.vstb7.platform.model.GeoLocation
import com.ixletor.vstb7.platform.model.SingleDataResponse
import com.squareup.moshi.Types

import java.lang.reflect.Type

class PlatformCoreExtensions {
  companion object {

    /**
     * Appended as a path segment after the caller-supplied endpoint URL.
     */
    private const val primeTokenPath = "platform/access/token"
    suspend fun getAdobePrimetimeToken(endPointURL: String,
                                       request: AdobePrimetimeAuthRequest,
                                       platformAuthorizer: PlatformAuthorizer):
        Result<AdobePrimetimeAuthResponse, Error> {
      val requestType: Type = AdobePrimetimeAuthRequest::class.java
      // Builds the runtime type SingleDataResponse<AdobePrimetimeAuthResponse>, so that the
      // envelope's generic payload can be deserialized.
      val responseType: Type = Types.newParameterizedType(SingleDataResponse::class.java,
          AdobePrimetimeAuthResponse::class.java)
      val response = AuthorizedHttpCall<AdobePrimetimeAuthRequest, SingleDataResponse<AdobePrimetimeAuthResponse>>(
          platformAuthorizer, platformHttpClient, requestType, responseType,
          platformHttpClient.callWith<AdobePrimetimeAuthRequest, SingleDataResponse<AdobePrimetimeAuthResponse>>(
              requestType, responseType) {
            url(endPointURL)
            pathSegment(primeTokenPath)
            // The request object is sent as a POST body, serialized with requestType.
            post(request)
          }
      ).awaitPlatformResult()
      return response.resolveServiceSingleDataResult()
    }

    private const val geoPath = "device/location/lookup"
    suspend fun getGeoLocation(endPointURL: String,
                               platformAuthorizer: PlatformAuthorizer,
                               queryParameters: Map<String, String>?) : Result<GeoLocation, Error> {
      // A GET has no body, so Unit serves as the request type.
      val requestType: Type = Unit::class.java
      val responseType: Type = Types.newParameterizedType(SingleDataResponse::class.java,
          GeoLocation::class.java)
      val response = AuthorizedHttpCall<Unit, SingleDataResponse<GeoLocation>>(
          platformAuthorizer, platformHttpClient, requestType, responseType,
          platformHttpClient.callWith<Unit, SingleDataResponse<GeoLocation>>(requestType, responseType) {
            url(endPointURL)
            pathSegment(geoPath)
            // When queryParameters is null, no query parameters are added and the lookup is sent
            // with only the path.
            if (queryParameters != null) {
              queryParameters(queryParameters)
            }
            get()
          }
      ).awaitPlatformResult()
      return response.resolveServiceSingleDataResult()
    }

  }
}
