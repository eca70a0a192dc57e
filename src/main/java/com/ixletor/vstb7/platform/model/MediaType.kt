/*
 * Lists the media formats; each @Json name is the string Moshi reads and writes.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.Json

enum class MediaType {
    @Json(name = "dash") DASH,
    @Json(name = "hls") HLS,
    @Json(name = "ss") SMOOTH_STREAMING,
    @Json(name = "mp4") MP4
}
