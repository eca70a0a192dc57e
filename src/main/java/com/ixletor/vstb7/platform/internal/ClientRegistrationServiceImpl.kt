/*
 * Registers a device client with the platform by posting its id, plus an optional proxy client id,
 * to the device registration endpoint. The request goes through an authorized HTTP call built with
 * the injected authorizer, and the single-data response is reduced to a Result holding the
 * registration token or an error.
 */
package com.ixletor.vstb7.platform.internal

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.platform.ClientRegistrationService
import com.ixletor.vstb7.platform.PlatformAuthorizer
import com.ixletor.vstb7.platform.PlatformClient
import com.ixletor.vstb7.platform.awaitPlatformResult
import com.ixletor.vstb7.platform.internal.model.DeviceRegistrationRequest
import com.ixletor.vstb7.platform.model.ClientRegistrationToken
import com.ixletor.vstb7.platform.model.SingleDataResponse
import com.ixletor.vstb7.platform.resolveServiceSingleDataResult
import com.squareup.moshi.Types
import java.lang.reflect.Type

class ClientRegistrationServiceImpl(
    private val deviceRegistrationEndpoint: String,
    private val platformAuthorizer: PlatformAuthorizer
) : ClientRegistrationService {

    override suspend fun registerClient(
        platformClient: PlatformClient,
        platformProxyClient: PlatformClient?
    ): Result<ClientRegistrationToken, Error> {
        // A null proxy client leaves the proxy id null in the request body.
        val body = DeviceRegistrationRequest(
            platformClient.id,
            platformProxyClient?.id
        )

        // Moshi needs a parameterized Type because the generic argument of SingleDataResponse is
        // erased at runtime, and a plain class would lose the token type.
        val responseType: Type = Types.newParameterizedType(SingleDataResponse::class.java, ClientRegistrationToken::class.java)
        val requestType: Type = DeviceRegistrationRequest::class.java

        return AuthorizedHttpCall(
            platformAuthorizer,
            platformHttpClient,
            requestType,
            responseType,
            platformHttpClient.callWith<DeviceRegistrationRequest, SingleDataResponse<ClientRegistrationToken>>(requestType, responseType) {
                url(deviceRegistrationEndpoint)
                pathSegment("device/app/register")
                post(body)
            }
        ).awaitPlatformResult().resolveServiceSingleDataResult()
    }
}
