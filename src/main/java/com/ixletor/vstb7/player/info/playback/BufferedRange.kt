package com.ixletor.vstb7.player.info.playback

/**
 * Data model class for buffered range.
 * This class is exposed only for samples.
 * Shouldn't be used in application development.
 *
 * @property startTime The buffer's start time in milliseconds.
 * @property duration The buffered duration in milliseconds.
 */
data class BufferedRange (
    val startTime: Long = -1,
    val duration : Long = -1
)
