/*
 * Lists playback modes, each read and written under its lowercase JSON name.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.Json

enum class PlaybackMode {
    @Json(name = "live") LIVE,
    @Json(name = "restart") RESTART,
    @Json(name = "catchup") CATCHUP,
}
