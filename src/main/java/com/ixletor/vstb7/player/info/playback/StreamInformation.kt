/*
 * Holds a snapshot of stream playback figures in one immutable data class, where the defaults tell
 * unmeasured values apart from real zeros.
 */
package com.ixletor.vstb7.player.info.playback

/**
 * Stall figures and dropped decoded or displayable frame counts default to 0, while rates, times
 * and averages default to -1; droppedToKeyframeCount is the only count defaulting to -1.
 */
data class StreamInformation(
    val bufferedRange: BufferedRange = BufferedRange(),
    val decodedFrameRate: Int = -1,
    val displayedFrameRate: Int = -1,
    val droppedDecodedFrameCount: Int = 0,
    val droppedDisplayableFrameCount: Int = 0,
    val videoResolution: VideoResolution = VideoResolution(),
    val audioDecoderInfo: DecoderInfo = DecoderInfo("UNKNOWN", CodecType.UNKNOWN),
    val videoDecoderInfo: DecoderInfo = DecoderInfo("UNKNOWN", CodecType.UNKNOWN),
    val startupTimeMs: Long = -1,
    val timeWeightedIndicatedBitRate: Double = -1.0,
    val stallRate: Double = 0.0,
    val stallWaitRatio: Double = 0.0,
    val totalStallTimeMs: Long = 0L,
    val numberOfStalls: Int = 0,
    val videoFrameProcessingOffsetAverage: Long = -1,
    val droppedToKeyframeCount: Int = -1
)
