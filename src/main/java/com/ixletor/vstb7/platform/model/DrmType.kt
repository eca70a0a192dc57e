/*
 * Values for the drm key; Moshi maps each constant to its annotated lowercase string.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.Json

enum class DrmType {
    @Json(name = "widevine")
    WIDEVINE,

    @Json(name = "playready")
    PLAYREADY,

    @Json(name = "none")
    NONE
}
