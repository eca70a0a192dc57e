package com.ixletor.vstb7.platform

/**
 * Semantic version constants for the library, combined at compile time into several string and
 * integer forms.
 */
object PlatformCoreLibraryInfo {
  const val MAJOR_VERSION: Int = 7
  const val MINOR_VERSION: Int = 0
  const val PATCH_VERSION: Int = 22
  const val VERSION: String = "$MAJOR_VERSION.$MINOR_VERSION.$PATCH_VERSION"
  const val VERSION_SLASHY: String = "PlatformCore/$VERSION"
  /**
   * Packs the parts into one comparable number, for example 7 * 1_000_000 + 0 * 1_000 + 22 =
   * 7000022.
   */
  const val VERSION_INT = MAJOR_VERSION * 1_000_000 + MINOR_VERSION * 1_000 + PATCH_VERSION
}
