/*
 * Holds the player library's version as compile-time constants, in string, integer and component
 * forms.
 */
package com.ixletor.vstb7.player

object PlayerLibraryInfo {
    const val VERSION = "7.0.60"
    const val VERSION_INT = 7000060
    /**
     * Yields "Player/7.0.60", the name-slash-version form.
     */
    const val VERSION_SLASHY = "Player/$VERSION"
    const val MAJOR_VERSION = 7
    const val MINOR_VERSION = 0
    const val PATCH_VERSION = 60
}
