package com.ixletor.vstb7.player.ad

/**
 * The manager interface for ad playback.
 */
interface AdsManager {
    /**
     * @return the ad cue points
     */
    val cuePoints: List<Long>
        get() = emptyList<Long>()

    /**
     * Skips the current ad.
     */
    fun skipAd() {}

    /**
     * Discards the current pending ad break.
     */
    fun discardAdBreak() {}
}
