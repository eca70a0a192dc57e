package com.ixletor.vstb7.bookmarks

/**
 * VSTB Resume/Bookmark service library version info.
 */
object BookmarksServiceLibraryInfo {
    /** Resume/Bookmark service current major version number. */
    const val MAJOR_VERSION = 7

    /** Resume/Bookmark service current minor version number. */
    const val MINOR_VERSION = 0

    /** Resume/Bookmark service current patch version number. */
    const val PATCH_VERSION = 22

    /** Resume/Bookmark service current full version in [MAJOR].[MINOR].[PATCH] format. */
    const val VERSION = "$MAJOR_VERSION.$MINOR_VERSION.$PATCH_VERSION"

    /** Resume/Bookmark service current version in BookmarksService/#.#.# format */
    const val VERSION_SLASHY = "BookmarksService/$VERSION"
    /** Resume/Bookmark service current version as an integer. */
    const val VERSION_INT = MAJOR_VERSION * 1000000 + MINOR_VERSION * 1000 + PATCH_VERSION

}
