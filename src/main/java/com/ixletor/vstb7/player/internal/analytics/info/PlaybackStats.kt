package com.ixletor.vstb7.player.internal.analytics.info

import com.ixletor.vstb7.player.info.playback.BufferedRange
import com.ixletor.vstb7.player.info.playback.CodecType
import com.ixletor.vstb7.player.internal.analytics.ExoPlayerAdapter

internal fun ExoPlayerAdapter.toBufferedRange(): BufferedRange {
    val bufferStartMs = contentPositionMs
    val bufferEndMs = contentBufferedPositionMs
    // Used only in the trace log, not in the returned range.
    val bufferedPercentage = bufferedPercentage

    // Example: start 5000 ms and end 12000 ms gives 7000 ms. An end before the start is reported
    // as 0, never as a negative length.
    val duration = bufferEndMs - bufferStartMs

    logger.trace {
        "Buffered ${duration.coerceAtLeast(0)} ms, $bufferedPercentage%"
    }
    return BufferedRange(
            bufferStartMs,
            duration.coerceAtLeast(0)
    )
}

/**
 * Return [CodecType.SOFTWARE] only if [decoderName] corresponds to a known software implementation
 * Otherwise, return [CodecType.HARDWARE]
 */
internal fun ExoPlayerAdapter.decoderCodecTypeChecked(decoderName: String): CodecType =
        if (isSoftwareOnlyDecoder(decoderName)) CodecType.SOFTWARE else CodecType.HARDWARE

/**
 * Return [CodecType.SOFTWARE] only if [decoderName] corresponds to a known software implementation
 * Otherwise, return [CodecType.HARDWARE]
 */
internal fun ExoPlayerAdapter.decoderCodecType(decoderName: String): CodecType =
        if (isKnownSoftwareDecoder(decoderName)) CodecType.SOFTWARE else CodecType.HARDWARE
