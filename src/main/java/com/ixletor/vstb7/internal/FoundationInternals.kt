@file:JvmName("FoundationInternals")

package com.ixletor.vstb7.internal

import com.ixletor.vstb7.FoundationFactory

val isDebugBuild = false

/**
 * Built once, when this file's class is first loaded.
 */
val logger = FoundationFactory.defaultPlatformFactory()
    .loggerWith { tag("FL-FOUNDATION") }
