/*
 * Reads the player's video decoder counters as frame statistics, returning -1 when the counters,
 * the video format or any offset sample is missing.
 */
package com.ixletor.vstb7.player.internal.analytics.info

import com.google.android.exoplayer2.ExoPlayer

internal fun ExoPlayer.droppedFrameCount(): Int {
    // Refreshes the counters before reading them so the count covers decoding done so far.
    videoDecoderCounters?.ensureUpdated()
    return videoDecoderCounters?.droppedToKeyframeCount ?: -1
}

internal fun ExoPlayer.averageVideoFrameOffsetUs(): Long {
    var averageVideoFrameOffset = -1L
    val videoFormat = videoFormat

    if (videoFormat != null && videoDecoderCounters != null) {
        val videoFrameProcessingOffsetCount = videoDecoderCounters?.videoFrameProcessingOffsetCount ?: 0
        val totalVideoFrameProcessingOffsetUs = videoDecoderCounters?.totalVideoFrameProcessingOffsetUs ?: 0L
        // Example: a total of 5000 us over 4 offsets gives 1250; a count of zero gives -1 instead
        // of dividing by zero.
        averageVideoFrameOffset = if (videoFrameProcessingOffsetCount != 0) {
            (totalVideoFrameProcessingOffsetUs.toDouble() / videoFrameProcessingOffsetCount).toLong()
        } else {
            -1L
        }
    }
    return averageVideoFrameOffset
}
