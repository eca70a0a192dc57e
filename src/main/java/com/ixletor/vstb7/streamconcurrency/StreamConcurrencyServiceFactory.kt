/*
 * Builds the public StreamConcurrencyService by handing the endpoint URL, authorizer and HTTP
 * client to StreamConcurrencyServiceImpl. When no client is passed, it uses the shared
 * ConcurrencyDependencies client, which has 15-second connect and read timeouts.
 */
package com.ixletor.vstb7.streamconcurrency

import com.ixletor.vstb7.http.HttpClient
import com.ixletor.vstb7.platform.PlatformAuthorizer
import com.ixletor.vstb7.streamconcurrency.internal.ConcurrencyDependencies
import com.ixletor.vstb7.streamconcurrency.internal.StreamConcurrencyServiceImpl

public class StreamConcurrencyServiceFactory {
    public companion object {
        @JvmStatic
        public fun createStreamConcurrencyService(
            streamConcurrencyEndPointURL: String,
            platformAuthorizer: PlatformAuthorizer,
            httpClient: HttpClient = ConcurrencyDependencies.httpClient,
        ): StreamConcurrencyService =
            StreamConcurrencyServiceImpl(
                streamConcurrencyEndPointURL = streamConcurrencyEndPointURL,
                platformAuthorizer = platformAuthorizer,
                httpClient = httpClient,
            )
    }
}
