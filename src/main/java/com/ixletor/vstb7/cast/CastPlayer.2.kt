package com.ixletor.vstb7.cast

import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdContentTimePosition
import com.ixletor.vstb7.player.ad.AdInfo
import com.ixletor.vstb7.player.ad.AdProgressInfo

/**
 * Returns the total advert breaks duration in [timeline] received prior to the given [positionMs]
 */
fun advertBreakDurationsPriorTo(positionMs: Long, timeline: List<AdInfo>): Long {
    return timeline.sumByDouble {
        if (it.adStartTimeOffsetMs + it.durationMs < positionMs) it.durationMs.toDouble() else 0.0 +
                if (isInAdvertBreak(positionMs, it)) positionMs - it.adStartTimeOffsetMs.toDouble() else 0.0
    }.toLong()
}

/**
 * Returns `true` if the given [playheadMs] falls inside [adBreak]
 */
fun isInAdvertBreak(playheadMs: Long, adBreak: AdInfo): Boolean {
    // The break covers the half-open range [start, start + duration). With start 10000 and
    // duration 5000, a playhead of 14999 is inside and 15000 is not.
    return adBreak.adStartTimeOffsetMs <= playheadMs &&
            playheadMs < (adBreak.adStartTimeOffsetMs + adBreak.durationMs)
}

/**
 * Numbers are read as Double and narrowed with toInt(), which drops any fraction. A missing key or
 * a value of another type makes the cast throw.
 */
internal fun Map<*, *>.toAdBreakInfo(): AdBreakInfo {
    val adBreakId = this["adBreakID"] as String
    val contentTimePosition = (this["contentTimePosition"] as String).toAdContentTimePosition()

    val adSequencePosition = this["adSequencePosition"] as Double
    val adBreakStartTimeOffsetMs = this["adBreakStartTimeOffsetMs"] as Double
    val remainingTimeMs = this["remainingTimeMs"] as Double
    val durationMs = this["durationMs"] as Double
    val totalAds = this["totalAds"] as Double
    val adBreakIndex = this["adBreakIndex"] as Double
    return AdBreakInfo(
        adBreakId,
        contentTimePosition,
        adSequencePosition.toInt(),
        adBreakStartTimeOffsetMs,
        remainingTimeMs,
        durationMs,
        totalAds.toInt(),
        adBreakIndex.toInt()
    )
}

/**
 * Every element must be a map. Any other element makes the cast throw.
 */
private fun List<*>.toAdInfo(): List<AdInfo> {
    return map { (it as Map<*, *>).toAdInfo() }
}

private fun Map<*, *>.toAdInfo(): AdInfo {
    val adId = this["adID"] as String

    val sequence = this["sequence"] as Double
    val adStartTimeOffsetMs = this["adStartTimeOffsetMs"] as Double
    val remainingTimeMs = this["remainingTimeMs"] as Double
    val durationMs = this["durationMs"] as Double
    val isSkippable = this["isSkippable"] as Boolean
    val skipOffsetMs = this["skipOffsetMs"] as Double
    val isFiller = this["isFiller"] as Boolean
    val adBreakInfo = (this["adBreakInfo"] as Map<*, *>).toAdBreakInfo()
    return AdInfo(
        adId, sequence.toInt(), adStartTimeOffsetMs, durationMs, remainingTimeMs,
        isSkippable, skipOffsetMs, isFiller, adBreakInfo
    )
}

internal fun Map<*, *>.toAdProgressInfo(): AdProgressInfo {
    val adInfo = (this["adInfo"] as Map<*, *>).toAdInfo()
    // Progress is cut to whole units by toLong(), so 1234.9 becomes 1234.
    val adProgress = this["progress"] as Double
    val adBreakInfo = adInfo.adBreakInfo

    return AdProgressInfo(
        adBreakInfo?.durationMs?.toLong() ?: 0L,
        adBreakInfo?.totalAds ?: 0,
        adInfo.sequence,
        adInfo.durationMs.toLong(),
        adProgress.toLong()
    )
}

/**
 * Matching is exact and case-sensitive. Any other value, including "Midroll", becomes UNKNOWN.
 */
private fun String.toAdContentTimePosition() = when (this) {
    "midroll" -> AdContentTimePosition.MIDROLL
    "postroll" -> AdContentTimePosition.POSTROLL
    "preroll" -> AdContentTimePosition.PREROLL
    else -> AdContentTimePosition.UNKNOWN
}
