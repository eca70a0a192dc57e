/*
 * Sends the stream concurrency calls to the configured endpoint. putStream sends a PUT with the
 * client's id as a ClientID body to user/stream/create, and deleteStream sends a DELETE to
 * user/stream/delete/{id}. Each method wraps its prepared call in an AuthorizedHttpCall with the
 * platform authorizer, awaits it, and resolves the no-data platform result to Unit or an Error.
 * Any exception thrown while building or awaiting the call is logged and returned as a Failure
 * holding a generic unknown error, so callers see failures as results rather than thrown
 * exceptions.
 */
package com.ixletor.vstb7.streamconcurrency.internal

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.http.HttpClient
import com.ixletor.vstb7.platform.PlatformAuthorizer
import com.ixletor.vstb7.platform.PlatformClient
import com.ixletor.vstb7.platform.awaitPlatformResult
import com.ixletor.vstb7.platform.internal.AuthorizedHttpCall
import com.ixletor.vstb7.platform.model.NoDataResponse
import com.ixletor.vstb7.platform.resolveServiceNoDataResult
import com.ixletor.vstb7.streamconcurrency.StreamConcurrencyService
import com.ixletor.vstb7.streamconcurrency.internal.ConcurrencyDependencies.logger
import com.ixletor.vstb7.streamconcurrency.internal.StreamConcurrencyErrors.toUnknownError

internal class StreamConcurrencyServiceImpl(
    private val streamConcurrencyEndPointURL: String,
    private val platformAuthorizer: PlatformAuthorizer,
    private val httpClient: HttpClient,
) : StreamConcurrencyService {

    override suspend fun putStream(client: PlatformClient): Result<Unit, Error> = try {
        val authorizedHttpCall = AuthorizedHttpCall<ClientID, NoDataResponse>(
            platformAuthorizer = platformAuthorizer,
            internalHttpClient = httpClient,
            requestSerializationType = ClientID::class.java,
            responseDeSerializationType = NoDataResponse::class.java,
            internalCall = httpClient.callWith(ClientID::class.java, NoDataResponse::class.java) {
                url(streamConcurrencyEndPointURL)
                pathSegment("user/stream/create")
                // The body is built from client.id alone and is serialized as {"deviceId": id}
                // through ClientIDJsonAdapter.
                put(ClientID(client.id))
            },
        )
        authorizedHttpCall.awaitPlatformResult()
            .resolveServiceNoDataResult()
    } catch (e: Exception) {
        logger.error(PUT_STREAM_ERROR(e))
        Result.Failure(e.toUnknownError())
    }

    override suspend fun deleteStream(client: PlatformClient): Result<Unit, Error> = try {
        val authorizedHttpCall = AuthorizedHttpCall<Unit, NoDataResponse>(
            platformAuthorizer = platformAuthorizer,
            internalHttpClient = httpClient,
            requestSerializationType = Unit::class.java,
            responseDeSerializationType = NoDataResponse::class.java,
            internalCall = httpClient.callWith(Unit::class.java, NoDataResponse::class.java) {
                url(streamConcurrencyEndPointURL)
                // The client id goes into the path because this request has Unit as its type
                // instead of a ClientID body.
                pathSegment("user/stream/delete/${client.id}")
                delete(Unit)
            },
        )

        authorizedHttpCall.awaitPlatformResult()
            .resolveServiceNoDataResult()
    } catch (e: Exception) {
        logger.error(DELETE_STREAM_ERROR(e))
        Result.Failure(e.toUnknownError())
    }

    /**
     * Returns the single converter held by StreamConcurrencyErrors, so every call shares one
     * instance.
     */
    override fun getErrorConverter(): StreamConcurrencyService.ErrorConverter =
        StreamConcurrencyErrors.errorConverter
}
