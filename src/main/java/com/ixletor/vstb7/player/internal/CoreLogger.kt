/*
 * Provides one shared logger for core player code, built lazily on first use with the tag
 * CORE_PLAYER, call-site prefixes and WARN as the verbosity cap.
 */
package com.ixletor.vstb7.player.internal

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger

internal object CoreLogger {
    val logger: Logger by lazy {
        FoundationFactory.defaultPlatformFactory().loggerWith {
            tag("CORE_PLAYER")
            prefixCallSiteInfo(true)
            maxVerboseLevel(Logger.Level.WARN)
        }
    }

    /**
     * Java callers reach this as sharedLogger().
     */
    @JvmName("sharedLogger")
    fun getLogger() = logger
}
