/*
 * Builds one logger and one HTTP client for the bookmarks remote code, each created once from the
 * default platform factory when this object is first used. The getters return those same shared
 * instances.
 */
package com.ixletor.vstb7.bookmarks.remote

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.http.HttpClient
import com.ixletor.vstb7.logging.Logger

import java.util.concurrent.TimeUnit

internal object BookmarksClients {

    private val logger: Logger = FoundationFactory.defaultPlatformFactory()
            .loggerWith(BookmarksLoggerConfig)

    fun getLogger(): Logger {
        return logger
    }

    private val httpClient: HttpClient = FoundationFactory.defaultPlatformFactory().httpClientBuilder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()

    fun getHttpClient(): HttpClient {
        return httpClient
    }

    /**
     * Applied by loggerWith: it tags output BOOKMARKS, prefixes call-site info and allows levels
     * down to TRACE.
     */
    private object BookmarksLoggerConfig: (Logger.Builder) -> Logger.Builder {

        override fun invoke(builder: Logger.Builder): Logger.Builder {
            builder.tag("BOOKMARKS")
            builder.prefixCallSiteInfo(true)
            return builder.maxVerboseLevel(Logger.Level.TRACE)
        }
    }
}
