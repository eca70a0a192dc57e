package com.ixletor.vstb7.platform.player.internal

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.http.HttpClient
import com.ixletor.vstb7.logging.Logger
import java.util.concurrent.TimeUnit

/**
 * Internal access object to services like `Logger` and `HttpClient`
 */
internal object PlayerServices {
    /**
     * Get internal [Logger] object
     */
    val logger: Logger
        get() {
            // The logger is created on first access, not when PlayerServices is initialised.
            return loggerLazy.value
        }

    /**
     * Get HTTP client
     */
    val httpClient: HttpClient
        get() = _httpClient

    private val loggerLazy: Lazy<Logger> = lazy {
        FoundationFactory.defaultPlatformFactory().loggerWith {
            tag("PLATFORM_PLAYER")
            // Specify the call site of log API instead of this object
            prefixCallSiteInfo(true)

            maxVerboseLevel(Logger.Level.WARN)
        }
    }

    /**
     * Unlike the logger, the client is built as soon as PlayerServices initialises. One instance,
     * with 15 second connect and read timeouts, is shared by every caller.
     */
    private val _httpClient = FoundationFactory.defaultPlatformFactory().httpClientBuilder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()
}
