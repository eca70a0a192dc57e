package com.ixletor.vstb7.favourites.model

import com.squareup.moshi.JsonClass

/**
 * Representation of the number of items that are marked as favourites.
 *
 * @param count total number of items that are marked as favourite
 */
@JsonClass(generateAdapter = true)
data class FavouritesCount(val count: Int)
