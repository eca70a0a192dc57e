package com.ixletor.vstb7.platform

/**
 * Contains the version information for *ContentAuth* library.
 */
object ContentAuthLibraryInfo {
    /** The major version of *ContentAuth* library.  */
    const val MAJOR_VERSION = 7

    /** The minor version of *ContentAuth* library.  */
    const val MINOR_VERSION = 0

    /** The patch version of *ContentAuth* library.  */
    const val PATCH_VERSION = 35

    /** The version of *ContentAuth* library as a string.  */
    const val VERSION = "$MAJOR_VERSION.$MINOR_VERSION.$PATCH_VERSION"

    /** The version of *ContentAuth* library as a slashy string.  */
    const val VERSION_SLASHY = "ContentAuth/$VERSION"

    /** The version of *ContentAuth* library as an integer (e.g. "1.0.2" is 1000002)  */
    const val VERSION_INT = MAJOR_VERSION * 1000000 + MINOR_VERSION * 1000 + PATCH_VERSION
}
