package com.ixletor.vstb7.player.info.playback

/**
 * Data class for video resolution
 */
data class VideoResolution(val width: Int = 0, val height: Int = 0)
