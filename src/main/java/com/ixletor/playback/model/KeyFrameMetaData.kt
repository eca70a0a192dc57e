/*
 * Holds the URL, grid layout, thumbnail size and frequency for keyframe images.
 */
package com.ixletor.playback.model

data class KeyFrameMetaData(
    val keyFrameUrl: String,
    val noOfColumns: Int,
    val noOfRows: Int,
    val thumbnailHeight: Int,
    val thumbnailWidth: Int,
    val frequency: Long
)
