package com.ixletor.vstb7.player.model

/**
 * Stream format of the media; OTHER is progressive media (e.g. MP4).
 */
enum class MediaType {
    DASH, HLS, SMOOTH_STREAMING, OTHER
}
