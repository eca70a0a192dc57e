/*
 * Writes log lines to standard output as "LEVEL/tag: message". A throwable's stack trace follows
 * on the next line. The private constructor means instances come only from Builder, which passes
 * on the tag and verboseMask set on Logger.Builder.
 */
package com.ixletor.vstb7.logging.internal

import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.util.stackTraceString

/**
 * Platform independent logger that prints to standard output.
 */
internal class GenericLogger private constructor(override val tag: String, override val verboseMask: Int) : Logger {

    /**
     * Every level method passes no throwable; only the error overload that takes one adds a stack
     * trace.
     */
    override fun error(lazyMessage: () -> String) = log(Logger.Level.ERROR, null, lazyMessage)
    override fun warn(lazyMessage: () -> String) = log(Logger.Level.WARN, null, lazyMessage)
    override fun info(lazyMessage: () -> String) = log(Logger.Level.INFO, null, lazyMessage)
    override fun debug(lazyMessage: () -> String) = log(Logger.Level.DEBUG, null, lazyMessage)
    override fun trace(lazyMessage: () -> String) = log(Logger.Level.TRACE, null, lazyMessage)
    override fun error(throwable: Throwable?, lazyMessage: () -> String) = log(Logger.Level.ERROR, throwable, lazyMessage)

    private fun log(level: Logger.Level, throwable: Throwable?, lazyMessage: () -> String) {
        // The message lambda runs only inside this check, so a disabled level never builds its
        // text.
        if (isLevelEnabled(level)) {
            println("$level/$tag: ${lazyMessage()}" + (throwable?.let { "\n" + it.stackTraceString() } ?: ""))
        }
    }

    class Builder : Logger.Builder() {
        override fun build(): Logger = GenericLogger(tag, verboseMask)
    }
}
