package com.ixletor.vstb7.player.ad

/**
 * The manager interface for ad playback.
 */
interface AdsManager {
    /**
     * @return the ad cue points
     */
    var cuePoints: List<Long>
        get() = emptyList<Long>()
        set(cuePoints) {}

    /**
     * Skips the current ad.
     */
    fun skipAd() {}

    /**
     * Discards the current pending ad break.
     */
    fun discardAdBreak() {}
}
