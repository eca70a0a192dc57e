/*
 * Holds constant version identifiers for the cast library, all built from three version parts.
 */
package com.ixletor.vstb7.cast

object CastLibraryInfo {

    private const val LIBRARY_NAME = "FLCastLibrary"

    const val MAJOR_VERSION = 7
    const val MINOR_VERSION = 0
    const val PATCH_VERSION = 26

    const val VERSION = "$MAJOR_VERSION.$MINOR_VERSION.$PATCH_VERSION"
    const val VERSION_SLASHY = "$LIBRARY_NAME/$VERSION"
    /**
     * Packs each part into three decimal digits, so 7.0.26 becomes 7000026.
     */
    const val VERSION_INT = MAJOR_VERSION * 1_000_000 + MINOR_VERSION * 1_000 + PATCH_VERSION

}
