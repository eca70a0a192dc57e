package com.ixletor.vstb7.player.ad

/**
 * Times are in milliseconds; break totals sit beside values for the single ad now playing.
 */
data class AdProgressInfo (
    /**
     * Total ad break duration.
     */
    val adBreakDurationMs : Long,
    /**
     * Total number of ads in the ad break.
     */
    val numberOfAds : Int,
    /**
     * Position of the current ad in the ad break.
     */
    val currentAdPosition : Int,
    /**
     * Duration of the current ad.
     */
    val currentAdDurationMs : Long,
    /**
     * Current ad progress.
     */
    val currentAdProgressMs : Long
)
