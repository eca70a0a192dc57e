package com.ixletor.vstb7.cast

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger

const val CAST_TAG = "FL_CAST"
/**
 * The logger is built on first access, so the platform factory must be usable by then.
 */
internal val defaultCastLogger by lazy {

    FoundationFactory.defaultPlatformFactory().loggerWith {
        tag(CAST_TAG)
        prefixCallSiteInfo(true)
        maxVerboseLevel(Logger.Level.WARN)
    }
}
