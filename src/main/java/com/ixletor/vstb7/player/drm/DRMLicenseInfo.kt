/*
 * Holds a DRM license URL with its list of license tokens, which may be null.
 */
package com.ixletor.vstb7.player.drm

data class DRMLicenseInfo(val licenseUrl: String, val licenseTokens: List<DRMLicenseToken>?)
