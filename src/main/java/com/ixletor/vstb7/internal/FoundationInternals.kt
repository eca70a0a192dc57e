package com.ixletor.vstb7.internal

import com.ixletor.vstb7.FoundationFactory

object FoundationInternals {
    fun isDebugBuild() = false

    /**
     * Built once, on first use (the Android logger's builder itself reads isDebugBuild()).
     */
    val logger by lazy {
        FoundationFactory.defaultPlatformFactory()
            .loggerWith { tag("FL-FOUNDATION") }
    }
}
