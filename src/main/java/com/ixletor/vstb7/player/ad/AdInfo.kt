package com.ixletor.vstb7.player.ad

/**
 * Contains info about the current ad.
 *
 * @property adID The ID of the ad.
 * @property adStartTimeOffsetMs The start time of the ad relative to the start of the ad break, in milliseconds.
 * @property durationMs The duration of the ad, in milliseconds.
 * @property remainingTimeMs The remaining time of the ad, in milliseconds.
 * @property isSkippable A boolean value indicating if the ad (or only the interactive portion of the ad)
 * is skippable.
 * @property skipOffsetMs The amount of time before which the user can skip the ad or ad break.
 * Can be set to `null` or `-1` if not skippable.
 *
 */
data class AdInfo(
    val adID: String,
    /**
     * The sequence index of this ad within the current ad break.
     */
    val sequence: Int,
    val adStartTimeOffsetMs: Double = -1.0,
    /**
     * Duration of the ad in milliseconds.
     * The value is -1 if the time is unknown.
     */
    val durationMs: Double = -1.0,
    /**
     * Remaining time until the end of the ad ([AdEvent.Name.AD_END]).
     * The value is -1 if the time is unknown.
     */
    val remainingTimeMs: Double = -1.0,
    /**
     * Indicates if this ad is skippable.
     * For some ad breaks, you can only skip the ad within a certain time, that
     * is specified by the skipOffsetMs value
     */
    val isSkippable: Boolean = false,
    /**
     * The amount of time you have to wait until the ad can be skipped.
     * Defaults to -1.
     */
    val skipOffsetMs: Double? = -1.0,
    /**
     * Value indicating whether the current ad is a filler.
     */
    val isFiller: Boolean = false,
    /**
     * Information about the parent ad break. The field is null
     * until it is set to a valid [AdBreakInfo] object.
     */
    val adBreakInfo: AdBreakInfo? = null,
    /**
     * VAST properties of the ad, if available.
     * Refer to [com.ixletor.vstb7.player.ad.AdVASTProperties].
     */
    val adVastProperties: AdVASTProperties? = null
)
