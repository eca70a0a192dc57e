package com.ixletor.vstb7.favourites.internal.model

/**
 * Enum representing sort order.
 */
enum class SortOrderType {
    /**
     * These are the only two sort directions available.
     */
    ASC,
    DESC
}
