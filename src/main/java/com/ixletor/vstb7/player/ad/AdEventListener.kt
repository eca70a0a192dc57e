package com.ixletor.vstb7.player.ad

import com.ixletor.vstb7.error.Error

/**
 * Interface used to communicate ad events to the application layer.
 */
interface AdEventListener {
    fun onAdError(error: Error)
    /**
     * Break start and end callbacks receive an AdBreakInfo, while single-ad callbacks receive an
     * AdInfo.
     */
    fun onAdBreakStart(adBreakInfo: AdBreakInfo)
    fun onAdBreakEnd(adBreakInfo: AdBreakInfo)
    fun onAdCuePointsAvailable(cuePoints: LongArray)
    fun onAdStart(adInfo: AdInfo)
    fun onAdTrackingEvent(adTrackingEvent: AdTrackingEvent)
    fun onAdEnd(adInfo: AdInfo)
    fun onAdPlaybackProgress(adProgresInfo: AdProgressInfo)
}
