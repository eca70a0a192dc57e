package com.ixletor.vstb7.player.ad

/**
 * Contains info about the current ad break.
 *
 * @property adBreakID The ID of the current ad break.
 * @property contentTimePosition The content time position of the ad that is playing.
 * @property adSequencePosition The position in the ad break this ad is in.
 * @property adBreakStartTimeOffsetMs The start time offset of an ad break in milliseconds.
 * @property remainingTimeMs The remaining time of the ad break, in milliseconds.
 * @property durationMs The total time of the ad break, in milliseconds.
 * @property totalAds The total number of ads in the ad break.
 * @property adBreakIndex Applies only to a pre-roll group. Defaults to [Int.MIN_VALUE] when not set.
 */
data class AdBreakInfo(
    val adBreakID: String,
    val contentTimePosition: AdContentTimePosition,
    val adSequencePosition: Int,
    val adBreakStartTimeOffsetMs: Double = -1.0,
    /**
     * Remaining time until the end of the ad break ([AdEvent.Name.AD_BREAK_END]).
     * The value is -1 if the time is unknown.
     */
    val remainingTimeMs: Double = -1.0,
    /**
     * Duration of the ad break in milliseconds.
     * The value is -1 if the time is unknown.
     */
    val durationMs: Double = -1.0,
    val totalAds: Int,
    val adBreakIndex: Int = Int.MIN_VALUE
)
