/*
 * Sets the module logger's tag, turns on call-site prefixes and allows output down to TRACE.
 * ConcurrencyDependencies applies it when it builds its logger.
 */
package com.ixletor.vstb7.streamconcurrency.internal

import com.ixletor.vstb7.logging.Logger

/**
 * Configures loggers for the stream concurrency module.
 */
internal object LoggerConfigurator : (Logger.Builder) -> Logger.Builder {
    override fun invoke(builder: Logger.Builder): Logger.Builder {
        builder.tag("STREAM-CONCURRENCY")
        builder.prefixCallSiteInfo(true)
        return builder.maxVerboseLevel(Logger.Level.TRACE)
    }
}
