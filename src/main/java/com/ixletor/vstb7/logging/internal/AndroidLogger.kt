package com.ixletor.vstb7.logging.internal

import android.util.Log
import com.ixletor.vstb7.internal.FoundationInternals
import com.ixletor.vstb7.logging.Logger

/**
 * This class is a Platform logging implementation for Android
 */
internal class AndroidLogger private constructor(override val tag: String, override val verboseMask: Int,
                                                 private val prefixCallSiteInfo: Boolean) : Logger {

    /*
        Each level is logged only if [verboseMask] can accommodate the logging at the given level.
        Errors always carry call-site info.
     */
    override fun error(lazyMessage: () -> String) = applyFilter(Logger.Level.ERROR) {
        // Passing true forces the call-site prefix on errors whatever prefixCallSiteInfo is set
        // to.
        Log.e(tag, applyCallSiteInfo(true, lazyMessage))
    }

    override fun warn(lazyMessage: () -> String) = applyFilter(Logger.Level.WARN) {
        Log.w(tag, applyCallSiteInfo(false, lazyMessage))
    }

    override fun info(lazyMessage: () -> String) = applyFilter(Logger.Level.INFO) {
        Log.i(tag, applyCallSiteInfo(false, lazyMessage))
    }

    override fun debug(lazyMessage: () -> String) = applyFilter(Logger.Level.DEBUG) {
        Log.d(tag, applyCallSiteInfo(false, lazyMessage))
    }

    override fun trace(lazyMessage: () -> String) = applyFilter(Logger.Level.TRACE) {
        Log.v(tag, applyCallSiteInfo(false, lazyMessage))
    }

    override fun error(throwable: Throwable?, lazyMessage: () -> String) = applyFilter(Logger.Level.ERROR) {
        Log.e(tag, applyCallSiteInfo(true, lazyMessage), throwable)
    }

    /**
     * Builder for the default Android logger implementation
     */
    class AndroidBuilder : Logger.Builder() {

        /*
        Overrides base builder property in order to provide default value
         */
        override var prefixCallSiteInfo: Boolean = FoundationInternals.isDebugBuild()

        /**
         * @see com.ixletor.vstb7.logging.Logger.Builder.prefixCallSiteInfo
         *
         * NOTE: This method only works with a debuggable APK
         */
        override fun prefixCallSiteInfo(truthValue: Boolean): AndroidBuilder {
            // Outside a debug build the request is ignored and the property keeps its default.
            if(FoundationInternals.isDebugBuild()) {
                super.prefixCallSiteInfo(truthValue)
            }
            return this
        }

        override fun build(): AndroidLogger {
            // The values are copied at build time, so later builder calls do not change a logger
            // that has already been built.
            return AndroidLogger(tag, verboseMask, prefixCallSiteInfo)
        }

    }

    /**
     * Runs |executionBlock| only if |level| is enabled.
     */
    private inline fun applyFilter(level: Logger.Level, executionBlock: () -> Unit) {
        // When the level is disabled, the block does not run, so lazyMessage is never invoked and
        // no stack trace is taken.
        if (isLevelEnabled(level)) {
            executionBlock()
        }
    }

    // Inlined so that stackTrace[1] is the logger's caller
    private inline fun applyCallSiteInfo(forceApply: Boolean = false, lazyMessage: () -> String) : String {
        return if (forceApply or prefixCallSiteInfo) {
            val callInfo = Throwable().stackTrace
            // This keeps the class name after its last '.'. For example, "a.b.Foo" in bar at line
            // 42 gives "[Foo:bar@42] msg". A name with no '.' stays whole, because lastIndexOf
            // returns -1.
            with (callInfo[1]) {
                "[${callInfo[1].className.substring(callInfo[1].className.lastIndexOf(".") + 1)}:" +
                        "$methodName@$lineNumber] ${lazyMessage() ?: ""}"
            }
        }
        else {
            lazyMessage() ?: ""
        }
    }
}
