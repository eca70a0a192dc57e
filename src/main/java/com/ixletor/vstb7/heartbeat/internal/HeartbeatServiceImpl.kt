package com.ixletor.vstb7.heartbeat.internal

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.heartbeat.HeartbeatService
import com.ixletor.vstb7.heartbeat.model.HeartbeatRequest
import com.ixletor.vstb7.heartbeat.model.HeartbeatResponse
import com.ixletor.vstb7.http.HttpClient
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.platform.PlatformAuthorizer
import com.ixletor.vstb7.platform.awaitPlatformResult
import com.ixletor.vstb7.platform.internal.AuthorizedHttpCall
import com.ixletor.vstb7.platform.model.SingleDataResponse
import com.ixletor.vstb7.platform.resolveServiceSingleDataResult
import com.squareup.moshi.Types

/**
 * Implementation of [HeartbeatService] interface.
 */
internal class HeartbeatServiceImpl(private val contentId: String,
                           private val deviceId: String,
                           private val heartbeatEndPointURL: String,
                           private val platformAuthorizer: PlatformAuthorizer,
                           private val httpClient: HttpClient,
                           private var headers: Map<String, String>?,
                           private val logger: Logger): HeartbeatService {



    /**
     * Performs the heartbeat operation
     *
     * @param heartbeatToken Heartbeat token for the current heartbeat
     * @param offsetMs The heartbeat offset time value. Null to skip time specific updates.
     *
     * @return The heartbeat service response if the request succeeds,
     * otherwise an error instance describing the failure.
     */
    override suspend fun heartbeat(heartbeatToken: String, offsetMs: Long?): Result<HeartbeatResponse, out Error> {
        // A null offset builds the request without a time value. This matches the interface rule
        // that null skips time-specific updates.
        val request = when (offsetMs == null) {
            true -> HeartbeatRequest(deviceId, contentId)
            false -> HeartbeatRequest(deviceId, contentId, offsetMs)
        }
        // Each call works on a fresh copy, so the stored headers are never changed. A null map
        // becomes empty.
        val requestHeaders = headers.orEmpty().toMutableMap()
        // This replaces any caller-supplied X-Heartbeat header, so the per-call token always wins.
        requestHeaders.put("X-Heartbeat", heartbeatToken)

        // Moshi needs the full parameterized type SingleDataResponse<HeartbeatResponse> to read
        // the generic data field.
        val responseType = Types.newParameterizedType(SingleDataResponse::class.java,
                                                      HeartbeatResponse::class.java)
        val result = AuthorizedHttpCall<HeartbeatRequest, SingleDataResponse<HeartbeatResponse>>(
            platformAuthorizer = platformAuthorizer,
            internalHttpClient = httpClient,
            requestSerializationType = HeartbeatRequest::class.java,
            responseDeSerializationType = responseType,
            internalCall = httpClient.callWith(HeartbeatRequest::class.java,
                                       responseType) {
                url(heartbeatEndPointURL)
                pathSegment("user/heartbeat/update")
                headers(requestHeaders)
                post(request)
            }
        ).awaitPlatformResult()

        try {
            return result.resolveServiceSingleDataResult()
        } catch (e: IllegalStateException) {
            // Thrown by resolveServiceSingleDataResult when the successful
            // response carries no data; treated as a successful heartbeat.
            logger.debug { "Got heartbeat response with no blackout action." }
            // Callers can receive a success whose value is null and must not assume a response
            // body is present.
            return Result.Success<HeartbeatResponse>(null)
        }
    }

}
