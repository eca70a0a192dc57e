/*
 * Registers and releases a device's stream with a remote stream-concurrency endpoint. Each method
 * builds a request with `httpClient.callWith` and wraps it in an `AuthorizedHttpCall` together
 * with `platformAuthorizer`. It then awaits the call and turns the reply into `Result<Unit,
 * Error>` through `resolveServiceNoDataResult`. The two methods share no mutable state, so they
 * can be called in any order.
 */
package com.ixletor.vstb7.heartbeat.internal

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.heartbeat.StreamConcurrencyService
import com.ixletor.vstb7.http.HttpClient
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.platform.PlatformAuthorizer
import com.ixletor.vstb7.platform.awaitPlatformResult
import com.ixletor.vstb7.platform.internal.AuthorizedHttpCall
import com.ixletor.vstb7.platform.model.NoDataResponse
import com.ixletor.vstb7.platform.resolveServiceNoDataResult

internal class StreamConcurrencyClient(
    private val streamConcurrencyEndPointURL: String,
    private val platformAuthorizer: PlatformAuthorizer,
    private val httpClient: HttpClient,
    private val logger: Logger
) : StreamConcurrencyService {

    /**
     * Sends a DELETE whose path carries the device id, for example "abc" gives
     * "user/stream/delete/abc". The same id also goes in the request body.
     */
    override suspend fun deleteStream(deviceId: String): Result<Unit, Error> {
        // The request and response classes are given both to the wrapper and to `callWith`, so the
        // two pairs must stay the same.
        val httpCall = AuthorizedHttpCall<StreamConcurrencyRequest, NoDataResponse>(
            platformAuthorizer,
            httpClient,
            StreamConcurrencyRequest::class.java,
            NoDataResponse::class.java,
            httpClient.callWith(
                requestSerializationType = StreamConcurrencyRequest::class.java,
                responseDeSerializationType = NoDataResponse::class.java,
                build = {
                    url(streamConcurrencyEndPointURL)
                    pathSegment("user/stream/delete/$deviceId")
                    delete(StreamConcurrencyRequest(deviceId))
                }
            )
        )
        // Awaits the call and maps the empty reply to `Unit` on success, or to an `Error`.
        return httpCall.awaitPlatformResult().resolveServiceNoDataResult()
    }

    /**
     * Sends a PUT to the fixed path "user/stream/create", so here the device id travels only in
     * the body.
     */
    override suspend fun putStream(deviceId: String): Result<Unit, Error> {
        val httpCall = AuthorizedHttpCall<StreamConcurrencyRequest, NoDataResponse>(
            platformAuthorizer,
            httpClient,
            StreamConcurrencyRequest::class.java,
            NoDataResponse::class.java,
            httpClient.callWith(
                requestSerializationType = StreamConcurrencyRequest::class.java,
                responseDeSerializationType = NoDataResponse::class.java,
                build = {
                    url(streamConcurrencyEndPointURL)
                    pathSegment("user/stream/create")
                    put(StreamConcurrencyRequest(deviceId))
                }
            )
        )
        return httpCall.awaitPlatformResult().resolveServiceNoDataResult()
    }
}
