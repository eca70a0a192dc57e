/*
 * Holds a bookmark count, defaulting to 0 when constructed without one.
 */
package com.ixletor.vstb7.bookmarks.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BookmarksCount(val count: Int = 0)
