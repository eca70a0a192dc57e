package com.ixletor.vstb7.player.ad

/**
 * Position of an ad break relative to the content.
 */
enum class AdContentTimePosition {
    PREROLL, MIDROLL, POSTROLL, UNKNOWN
}
