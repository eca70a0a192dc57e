/*
 * Builds a heartbeat logger and an HTTP client once, from the default platform factory, and the
 * getters return those same instances, so callers using the defaults share one client and logger.
 */
package com.ixletor.vstb7.heartbeat.internal

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.http.HttpClient
import com.ixletor.vstb7.logging.Logger
import java.util.concurrent.TimeUnit

// Default heartbeat logger and http client.

private val logger = FoundationFactory
    .defaultPlatformFactory()
    .loggerWith {
        tag("HEARTBEAT")
        prefixCallSiteInfo(true)
        maxVerboseLevel(Logger.Level.TRACE)
    }

/**
 * Connect and read timeouts are both 15 seconds.
 */
private val httpClient: HttpClient =
    FoundationFactory
        .defaultPlatformFactory()
        .httpClientBuilder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

internal fun getHttpClient(): HttpClient {
    return httpClient
}

internal fun getLogger(): Logger {
    return logger
}
