/*
 * Maps each sortable field to its wire key; timestamp uses "ut".
 */
package com.ixletor.vstb7.favourites.internal.model

enum class SortByType(val type: String) {
    TIMESTAMP("ut")
}
