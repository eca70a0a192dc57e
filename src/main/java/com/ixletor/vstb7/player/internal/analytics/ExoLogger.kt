/*
 * Provides one shared logger, built once on the first getLogger() call through the platform
 * factory, with a fixed tag, call-site prefixes and trace-level verbosity.
 */
package com.ixletor.vstb7.player.internal.analytics

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger

internal object ExoLogger {
    // Keep convenient shared instances with log tags
    private val lazyLogger = lazy {
        FoundationFactory.defaultPlatformFactory().loggerWith {
            tag("EXO_ADAPTER")
            prefixCallSiteInfo(true)
            maxVerboseLevel(Logger.Level.TRACE)
        }
    }

    fun getLogger() = lazyLogger.value
}
