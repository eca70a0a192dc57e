/*
 * Maps a JSON object of keyframe thumbnail settings onto renamed properties, for example the key
 * ia onto spriteSuffixes and frequency onto thumbnailFrequency.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Only genericName has a default; every other property must be present in the JSON.
 */
@JsonClass(generateAdapter = true)
data class KeyframeMetadata(
    @Json(name = "name")
    val genericName: String? = null,

    @Json(name = "ia")
    val spriteSuffixes: List<String>,

    @Json(name = "frequency")
    val thumbnailFrequency: Int,

    @Json(name = "width")
    val thumbnailWidth: Int,

    @Json(name = "height")
    val thumbnailHeight: Int,

    @Json(name = "rows")
    val numberOfRows: Int,

    @Json(name = "columns")
    val numberOfColumns: Int
)
