@file:JvmName("_ContentAuthInternals")

package com.ixletor.vstb7.platform.internal

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.http.HttpClient
import com.ixletor.vstb7.logging.Logger
import com.squareup.moshi.Moshi
import java.util.concurrent.TimeUnit

/**
 * Used for both the connect and read timeouts, so each phase can wait up to 15 seconds.
 */
private const val DEFAULT_TIMEOUT_SECONDS = 15L

internal val moshi: Moshi = Moshi.Builder().build()

/**
 * Each line carries its call site and the "content-auth" tag, with levels down to TRACE allowed.
 */
internal val logger: Logger =
    FoundationFactory.defaultPlatformFactory().loggerWith {
        prefixCallSiteInfo(true)
        maxVerboseLevel(Logger.Level.TRACE)
        tag("content-auth")
    }

/**
 * One client is shared by all requests in this module, so the timeouts apply to every call.
 */
internal val platformHttpClient: HttpClient =
    FoundationFactory.defaultPlatformFactory()
        .httpClientBuilder()
        .connectTimeout(DEFAULT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .readTimeout(DEFAULT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .build()
