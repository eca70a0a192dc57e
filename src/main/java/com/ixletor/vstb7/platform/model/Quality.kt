/*
 * Lists quality levels, each read and written under its lowercase JSON name.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.Json

enum class Quality {
    @Json(name = "low") LOW,
    @Json(name = "medium") MEDIUM,
    @Json(name = "high") HIGH,
}
