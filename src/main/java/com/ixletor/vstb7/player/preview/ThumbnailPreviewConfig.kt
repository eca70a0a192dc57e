package com.ixletor.vstb7.player.preview

/**
 * @property noOfColumns columns per row
 * @property noOfRows rows per thumbnail object
 * @property thumbnailHeight each thumbnail cell's height in pixels
 * @property thumbnailWidth each thumbnail cell's width in pixels
 * @property keyframeDurationMs interval/gap between two thumbnail preview cells in time duration
 */
data class ThumbnailPreviewConfig(
    val noOfColumns: Int,
    val noOfRows: Int,
    val thumbnailHeight: Int,
    val thumbnailWidth: Int,
    val keyframeDurationMs: Long
)
