package com.ixletor.vstb7.platform.player

public object PlatformPlayerLibraryInfo {
    /**
     * These feed VERSION and VERSION_INT. Minor and patch must stay below 1000, or VERSION_INT
     * digits overlap. For example, 7.0.18 gives 7000018.
     */
    public const val MAJOR_VERSION: Int = 7
    public const val MINOR_VERSION: Int = 0
    public const val PATCH_VERSION: Int = 18

    /**
     * Library released version
     */
    public const val VERSION: String = "$MAJOR_VERSION.$MINOR_VERSION.$PATCH_VERSION"

    /**
     * Library released integer version. Each version is represented by 3 digits. This version may be
     * used to perform programmatic version check.
     */
    public const val VERSION_INT: Int = MAJOR_VERSION * 1000000 + MINOR_VERSION * 1000 + PATCH_VERSION

    /**
     * Slashy version name to include library name
     */
    public const val VERSION_SLASHY: String = "PlatformPlayer/$VERSION"
}
