/*
 * Forwards ExoPlayer's finished playback statistics to an ExoPlayerAdapter and logs each delivery;
 * stats are silently dropped once the adapter has been garbage collected.
 */
package com.ixletor.vstb7.player.internal.analytics

import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.analytics.PlaybackStats
import com.google.android.exoplayer2.analytics.PlaybackStatsListener
import com.ixletor.vstb7.logging.Logger
import java.lang.ref.WeakReference

internal class AnalyticsStatsListener(exoPlayerAdapter: ExoPlayerAdapter, private val exoLogger: Logger) : PlaybackStatsListener.Callback {
    /**
     * Held weakly so this callback never keeps the adapter alive.
     */
    private val adapterRef = WeakReference(exoPlayerAdapter)

    override fun onPlaybackStatsReady(eventTime: AnalyticsListener.EventTime, playbackStats: PlaybackStats) {
        exoLogger.info { "PlaybackStatsReady" }
        adapterRef.get()?.onPlaybackStats(playbackStats)
    }
}
