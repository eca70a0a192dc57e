/*
 * Holds one set of network load figures as an immutable data class, built by naming only the
 * fields that are known.
 */
package com.ixletor.vstb7.player.info.playback

/**
 * Any field left out keeps a marker default: "UNKNOWN" for text and -1 for numbers, so -1 means
 * not reported rather than zero.
 */
data class NetworkInformation(
    val dataSpec : String = "UNKNOWN",
    val observedBandwidth: Int = -1,
    val formatInformation: String = "UNKNOWN",
    val bandwidthEstimate: Long = -1,
    val dataType: String = "UNKNOWN",
    val trackType: String = "UNKNOWN",
    val formatId: String = "UNKNOWN",
    val formatBitrate: Int = -1,
    val mediaStartTimeMs: Long = -1,
    val elapsedRealtimeMs: Long = -1,
    val loadDurationMs: Long = -1,
    val bytesLoaded: Long = -1,
    val formatAverageBitrate: Int = -1,
    val formatPeakBitrate: Int = -1
)
