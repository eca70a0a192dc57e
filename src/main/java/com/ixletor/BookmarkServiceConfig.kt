package com.ixletor

/**
 * Class to capture bookmark service endpoint.
 */
class BookmarkServiceConfig(
    val bookmarkServiceEndpoint: String
)
