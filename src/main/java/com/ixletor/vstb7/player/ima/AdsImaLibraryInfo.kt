package com.ixletor.vstb7.player.ima

/**
 * An object holding the current version of the IMA library
 *
 */
object AdsImaLibraryInfo {

    /**
     * The major version.
     */
    const val MAJOR_VERSION = 7
    /**
     * The minor version.
     */
    const val MINOR_VERSION = 0
    /**
     * The patch version.
     */
    const val PATCH_VERSION = 23

    /**
     * The version as a concatenated Int string as "X.X.X" using [MAJOR_VERSION],
     * [MINOR_VERSION], and [PATCH_VERSION].
     */
    const val VERSION = "$MAJOR_VERSION.$MINOR_VERSION.$PATCH_VERSION"

    /**
     * The version as a combined integer for equality comparison (where X = version):
     * <pre>
     * | [MAJOR_VERSION] |  [MINOR_VERSION] |  [PATCH_VERSION] |
     * |-----------------|------------------|------------------|
     * |    XXX | x  |   XXX | x    | XXX | x  |    X         |
     * </pre>
     */
    const val VERSION_INT =
        ((MAJOR_VERSION * 1_000_000) + (MINOR_VERSION * 1_000) + PATCH_VERSION)

    /**
     * The version in the same format as 3rd party libraries i.e. QpIma/X.X.X
     */
    const val VERSION_SLASHY = "QpIma/$VERSION"
}
