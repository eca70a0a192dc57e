package com.ixletor.vstb7.favourites.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Representation of an item that is marked as favourite by the user.
 *
 * @param contentId unique content ID to identify the item
 */
@JsonClass(generateAdapter = true)
data class FavouritesRecord(
        @Json(name = "itemId")
        val contentId: String,
        @Json(name = "ut")
        val timestamp: Long = Long.MIN_VALUE

)
