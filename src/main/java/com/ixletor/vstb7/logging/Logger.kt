package com.ixletor.vstb7.logging

/**
 * This interface is used for platform logging. The primary reason for this is to
 * abstract away what will probably be platform specific APIs
 */
interface Logger {

    /**
     * Log level enumeration with support for integer masking for
     * configurable log level display.
     *
     * ERROR = 0x00000001
     * WARN  = 0x00000002,
     * INFO  = 0x00000004,
     * DEBUG = 0x00000008,
     * TRACE = 0x00000010
     */
    enum class Level(val mask: Int) {
        /**
         * Each level is a separate bit, so levels combine with `or` into one mask. maxVerboseLevel
         * relies on ordinal, so the declaration order ERROR to TRACE is also the verbosity order.
         */
        ERROR(0x00000001),
        WARN(0x00000002),
        INFO(0x00000004),
        DEBUG(0x00000008),
        TRACE(0x00000010)
    }

    /**
     * Abstract builder to configure and build a [Logger].
     * Each implementation will may have custom configuration and will implement [build]
     */
    abstract class Builder {

        protected var tag: String = "FL"
        /**
         * The default is 0x7, which enables ERROR, WARN and INFO and leaves DEBUG and TRACE off.
         */
        protected var verboseMask: Int = Level.ERROR.mask or Level.WARN.mask or Level.INFO.mask
        protected open var prefixCallSiteInfo: Boolean = false

        /**
         * Provide a optional tag to identify this logger.
         * This may be useful in Android package and provide further context to the
         * log messages
         */
        fun tag(tag: String) : Builder {
            this.tag = tag
            return this
        }

        /**
         * Utility method to provide user with option to provide an aggregate log level.
         * This provide with the convenience to set the ability to set the log level.
         * Log messages of equal or lesser log level will be logged.
         * @param level - Level of highest verbosity logging
         *
         * Level Priority: ERROR < WARN < INFO < DEBUG < TRACE
         */
        fun maxVerboseLevel(level: Level) : Builder {
            // Error is always there
            var mask = Level.ERROR.mask

            for (verboseLevel in Level.values()) {
                // Every level declared at or before the given one is included. For example, INFO
                // gives 0x1 | 0x2 | 0x4 = 0x7.
                if (verboseLevel.ordinal <= level.ordinal) {
                    mask = mask or verboseLevel.mask
                }
            }

            // This replaces any mask set earlier, including one set by verboseLevels. The last
            // call wins.
            verboseMask = mask
            return this
        }

        /**
         * Enables the specified levels for logging.
         * Note that this can be used simultaneously as [maxVerboseLevel]
         * @param levels a varargs list of [Level] that is to be included
         */
        fun verboseLevels(vararg levels: Level) : Builder {
            // This also replaces the earlier mask. For example, (ERROR, DEBUG) gives 0x9, and
            // duplicates change nothing. An empty list gives 0, which disables every level, ERROR
            // included.
            verboseMask = levels.fold(0) { acc, verboseLevel -> acc or verboseLevel.mask }
            return this
        }

        /**
         * Whether to prefix the log message with call-site info
         * This is currently only supported for debug builds on Android
         */
        open fun prefixCallSiteInfo(truthValue: Boolean) : Builder {
            prefixCallSiteInfo = truthValue
            return this
        }

        /**
         * Build a Logger instance with settings set by this builder
         */
        abstract fun build() : Logger
    }

    /**
     * Utility method to determine if [Level] is enabled for logging
     */
    fun isLevelEnabled(level: Level) : Boolean = (verboseMask and level.mask) == level.mask // checks bit mask

    val tag : String
    val verboseMask: Int

    /**
     * The message is a lambda so an implementation can skip building it when the level is filtered
     * out.
     */
    fun error(lazyMessage: () -> String)
    fun warn(lazyMessage: () -> String)
    fun info(lazyMessage: () -> String)
    fun debug(lazyMessage: () -> String)
    fun trace(lazyMessage: () -> String)
    fun error(throwable: Throwable?, lazyMessage: () -> String)

}
