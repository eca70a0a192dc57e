/*
 * Describes a bookmark write payload: required contentId sent as itemId, offset defaulting to -1,
 * and optional season and episode ids.
 */
package com.ixletor.vstb7.bookmarks.internal.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BookmarksPutRecord(
    @Json(name = "itemId") val contentId: String,
    @Json(name = "offset") val offset: Long = -1L,
    @Json(name = "seasonId") val seasonId: String? = null,
    @Json(name = "episodeId") val episodeId: String? = null
) {
}
