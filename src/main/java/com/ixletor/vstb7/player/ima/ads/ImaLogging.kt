/*
 * Builds one module-internal logger, tagged IMA_PLAYER, for the IMA ad code to share; JvmName
 * makes the Java class for this file ImaLogging.
 */
@file:JvmName("ImaLogging")

package com.ixletor.vstb7.player.ima.ads

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger

internal val logger: Logger = FoundationFactory.defaultPlatformFactory().loggerWith {
    prefixCallSiteInfo(true)
    maxVerboseLevel(Logger.Level.WARN)
    tag("IMA_PLAYER")
}
