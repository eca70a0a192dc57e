/*
 * Holds the player interface library's version as compile-time constants, in string, integer and
 * component forms.
 */
package com.ixletor.vstb7.player

object PlayerInterfaceLibraryInfo {
    const val VERSION = "7.0.40"
    const val VERSION_INT = 7000040
    /**
     * Yields "PlayerInterface/7.0.40", the name-slash-version form.
     */
    const val VERSION_SLASHY = "PlayerInterface/$VERSION"
    const val MAJOR_VERSION = 7
    const val MINOR_VERSION = 0
    const val PATCH_VERSION = 40
}
