package com.ixletor.vstb7.internal

import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.logging.internal.GenericLogger

internal class GenericFoundationFactory : AndroidFoundationFactory() {
    /**
     * Uses the generic logger instead of the Android logger
     */
    override fun loggerWith(logBuilderBlock: Logger.Builder.() -> Logger.Builder): Logger {
        // Same contract as the parent: build() runs on the builder the block returns.
        return logBuilderBlock(GenericLogger.Builder()).build()
    }
}
