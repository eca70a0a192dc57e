/*
 * Decides when live playback should jump back to the window's default position. Callers invoke
 * checkLivePosition repeatedly. Each call tests the window saved at construction or by the
 * previous call with isWindowDurationStable, then stores the current window. Only a stable window
 * leads to the position and buffer thresholds from LiveStreamMonitorConfiguration, and a seek
 * happens only on a seekable item.
 */
package com.ixletor.vstb7.player.internal.livemonitor

import android.os.SystemClock
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.util.Util
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.internal.analytics.ExoLogger
import com.ixletor.vstb7.player.internal.analytics.info.getCurrentWindow
import com.ixletor.vstb7.player.internal.analytics.info.isWindowDurationStable
import com.ixletor.vstb7.player.model.LiveStreamMonitorConfiguration

class LiveStreamMonitor(
        private val liveStreamMonitorConfiguration: LiveStreamMonitorConfiguration,
        val exoPlayer: ExoPlayer,
        private val adapterLogger: Logger = ExoLogger.getLogger())  {

    var lastUpdateTime: Long = SystemClock.elapsedRealtime()
    /**
     * Window snapshot from the previous check; while it is null, checkLivePosition does nothing.
     */
    private var lastWindow: Timeline.Window? = getCurrentWindow(exoPlayer)

    /**
     * Check whether the playback position should be advanced to the live edge:
     * - check if the position is within the configured percentage threshold of the live edge
     * - check if the buffered percentage is within the configured threshold
     */
    private fun isLivePositionThresholdReached(): Boolean {
        // A value from 0 to 100 for how far the position is toward the live edge, or -1 when it
        // can't be computed, which the >= 0 test below excludes.
        val livePositionThreshold = computeLiveEdgePercent()

        //Check if the window position <= threshold (percentage value)
        if (livePositionThreshold >= 0 && livePositionThreshold <= liveStreamMonitorConfiguration.liveEdgePositionThreshold) {
            adapterLogger.trace { "Current window position reached the percentage threshold: ${liveStreamMonitorConfiguration.liveEdgePositionThreshold}" }
            return true
        }

        //Check currently buffered percentage is lower than the threshold
        val bufferedPercentage = exoPlayer.bufferedPercentage
        adapterLogger.trace { "Current window percentage up to which data is buffered: $bufferedPercentage" }

        if (bufferedPercentage >= 0 && bufferedPercentage <= liveStreamMonitorConfiguration.currentWindowBufferedPositionThreshold) {
            adapterLogger.trace { "Current window position reached the ${liveStreamMonitorConfiguration.currentWindowBufferedPositionThreshold} buffered percentage threshold" }
            return true
        }

        return false
    }


    /**
     * Seek to default position
     */
    private fun seekToDefault() = exoPlayer.run {
        // On an item that isn't seekable, the seek is skipped rather than attempted.
        if (isCurrentMediaItemSeekable) {
            adapterLogger.trace { "Seeking to default position" }
            seekToDefaultPosition()
        }
    }


    /**
     * Start live check
     */
    fun checkLivePosition() {

        adapterLogger.trace { "Live Window Position check started" }
        lastWindow?.also {window ->

            val windowDurationStable = isWindowDurationStable(exoPlayer, window)
            lastWindow = getCurrentWindow(exoPlayer)

            if (windowDurationStable && isLivePositionThresholdReached()) {
                //Trigger the seek
                seekToDefault()
            }
        }
    }


    private fun computeLiveEdgePercent(): Int {
        var livePositionPercent = -1

        val currentTimeline = exoPlayer.currentTimeline
        if (currentTimeline.isEmpty) { //Not loaded yet
            adapterLogger.trace { "Timeline is empty" }
            return livePositionPercent
        }

        //Current window
        val currentWindow = exoPlayer.currentMediaItemIndex
        val window = currentTimeline.getWindow(currentWindow, Timeline.Window())
        val windowDefaultPosition = window.defaultPositionMs

        adapterLogger.trace { "Current window live edge position: $windowDefaultPosition" }
        // A zero or unset default position can't serve as a divisor, so -1 is returned.
        if(windowDefaultPosition == 0L || windowDefaultPosition == C.TIME_UNSET){
            return livePositionPercent
        }

        val currentPosition = exoPlayer.currentPosition // Milliseconds
        adapterLogger.trace { "Current window position: $currentPosition" }

        // Example: position 45000 ms against a default position of 60000 ms gives 4500000 / 60000
        // = 75. The multiplication is done in Long before dividing, so integer precision is kept.
        // A position past the default gives more than 100 and is clamped to 100.
        livePositionPercent = ((currentPosition * 100) / windowDefaultPosition).toInt()
        livePositionPercent = Util.constrainValue(livePositionPercent, 0, 100)

        adapterLogger.trace { "Current window position to live edge position ratio: $livePositionPercent" }
        return livePositionPercent
    }
}
