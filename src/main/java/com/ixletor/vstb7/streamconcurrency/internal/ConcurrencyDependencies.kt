package com.ixletor.vstb7.streamconcurrency.internal

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.http.HttpClient
import com.ixletor.vstb7.logging.Logger
import java.util.concurrent.TimeUnit

/**
 * Hosts objects that the StreamConcurrency module should use to maintain consistency across
 * similar objects used in its implementations.
 */
internal object ConcurrencyDependencies {
    /**
     * These are built once, on first use, and shared by every service.
     */
    val logger: Logger = FoundationFactory
        .defaultPlatformFactory()
        .loggerWith(LoggerConfigurator)

    /**
     * Connecting and reading each give up after 15 seconds.
     */
    val httpClient: HttpClient = FoundationFactory.defaultPlatformFactory().httpClientBuilder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()
}

/**
 * The module logger, for top-level functions.
 */
internal val logger: Logger
    get() = ConcurrencyDependencies.logger
