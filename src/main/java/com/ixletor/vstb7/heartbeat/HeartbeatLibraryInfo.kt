package com.ixletor.vstb7.heartbeat

/**
 * Definition of the heartbeat library
 */
object HeartbeatLibraryInfo {
    /**
     * Heartbeat libary version
     */
    const val VERSION = "7.0.18"

    /**
     * The heartbeat library major version
     */
    const val MAJOR_VERSION: Int = 7

    /**
     * The heartbeat library minor version
     */
    const val MINOR_VERSION: Int = 0

    /**
     * The heartbeat library patch version
     */
    const val PATCH_VERSION: Int = 18

    /**
     * The heartbeat library integer version.
     */
    const val VERSION_INT = (MAJOR_VERSION * 1000000) + (MINOR_VERSION * 1000) + (PATCH_VERSION);

    /**
     * The heartbeat library slash separated version string, e.g. "foo/1.0.0"
     */
    @JvmField
    val VERSION_SLASHY = "Heartbeat/${VERSION}"
}
