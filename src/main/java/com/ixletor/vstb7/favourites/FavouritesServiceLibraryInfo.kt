/*
 * Holds the library version constants; VERSION and VERSION_SLASHY are built from the three parts,
 * while VERSION_INT is a separate literal.
 */
package com.ixletor.vstb7.favourites

object FavouritesServiceLibraryInfo {
    const val MAJOR_VERSION = 7
    const val MINOR_VERSION = 0
    const val PATCH_VERSION = 11
    const val VERSION = "$MAJOR_VERSION.$MINOR_VERSION.$PATCH_VERSION"
    const val VERSION_INT = 7000011
    const val VERSION_SLASHY = "FavouritesService/$VERSION"
}
