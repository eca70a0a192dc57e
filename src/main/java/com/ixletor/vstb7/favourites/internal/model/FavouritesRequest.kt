/*
 * Holds the single item ID sent in a favourites request body.
 */
package com.ixletor.vstb7.favourites.internal.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal class FavouritesRequest(
    val itemId: String
)
