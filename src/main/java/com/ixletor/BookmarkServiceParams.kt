package com.ixletor

/**
 * Class to capture bookmark service parameters.
 */
class BookmarkServiceParams(
    val pageNumber: Int,
    val pageSize: Int,
    val sortBy: String,
    val sortOrder: String
)
