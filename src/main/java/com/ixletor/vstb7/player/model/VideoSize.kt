/*
 * Holds video dimensions and pixel aspect ratio, with -1 marking unset values.
 */
package com.ixletor.vstb7.player.model

data class VideoSize(val width: Int = -1, val height: Int = -1, val pixelWidthHeightRatio: Float = -1f)
