/*
 * Video resize mode; FIT, FILL and ZOOM have ordinals 0, 1, 2.
 */
package com.ixletor.vstb7.player.model

enum class ResizeMode {
    FIT, FILL, ZOOM
}
