@file:JvmName("_PlatormCoreInternals")

package com.ixletor.vstb7.platform.internal

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.http.HttpClient
import com.ixletor.vstb7.logging.Logger
import java.util.concurrent.TimeUnit

/** Indicates that one of counter variables (eg. retries) is not set. */
const val COUNTER_UNSET = -1L

/** Indicates that one of index variables (eg. something from list) is not set. */
const val INDEX_UNSET = -1L

/**
 * Tagged "platform-core", so output can be filtered per module.
 */
internal val logger: Logger =
    FoundationFactory.defaultPlatformFactory().loggerWith {
        prefixCallSiteInfo(true)
        maxVerboseLevel(Logger.Level.TRACE)
        tag("platform-core")
    }

private const val DEFAULT_TIMEOUT_SECONDS = 15L

private const val PERCENTAGE_FACTOR = 100.0f

/**
 * One client is shared by platform-core requests, each phase limited to 15 seconds.
 */
internal val platformHttpClient: HttpClient =
    FoundationFactory.defaultPlatformFactory()
        .httpClientBuilder()
        .connectTimeout(DEFAULT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .readTimeout(DEFAULT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .build()

/**
 * Divides first, then multiplies: 25f.percentOf(200) = 25 / 100 * 200 = 50.0. Integers are widened
 * to Float, so large Long values lose precision.
 */
fun Float.percentOf(number: Number): Float = this / PERCENTAGE_FACTOR * number.toFloat()
