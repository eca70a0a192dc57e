/*
 * Receives ExoPlayer player events and logs each one. It forwards the playback-state, suppression,
 * error and seek-discontinuity events to the adapter. Track changes become auxiliary events for
 * the PlayerAdapter listener. Those track events are checked against the last seen groups and
 * selections, which this instance keeps between calls, so the listener hears only real changes.
 * The other callbacks only log.
 */
package com.ixletor.vstb7.player.internal.analytics

import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.source.TrackGroup
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.PlayerAdapter
import java.lang.ref.WeakReference

internal class ExoPlayerListener(
    private val exoPlayerAdapter: ExoPlayerAdapter,
    exoLogger: Logger,
    private val listener: PlayerAdapter.Listener
) : Player.Listener {

    private val logger = exoLogger

    /**
     * Adapter callbacks go through this reference. When get() returns null, the forwarding step is
     * skipped and only the log line runs.
     */
    private val adapterRef = WeakReference(exoPlayerAdapter)

    /**
     * Both start null, so the first onTracksChanged always fires
     * EV_AUX_TRACK_AVAILABILITY_CHANGED and EV_AUX_TRACK_SELECTION_CHANGED.
     */
    private var trackGroups: List<TrackGroup>? = null
    private var trackSelections: List<List<Boolean>>? = null

    override fun onIsLoadingChanged(isLoading: Boolean) {
        logger.info { "isLoading? $isLoading" }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        logger.trace { "enter $isPlaying" }
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, @Player.PlayWhenReadyChangeReason reason: Int) {
        logger.info { "playWhenReady? $playWhenReady, reason: $reason" }
    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
        logger.trace { "enter" }
    }

    override fun onPlaybackStateChanged(@Player.State playbackState: Int) {
        logger.info { "playbackState: $playbackState" }
        adapterRef.get()?.onPlaybackStateChanged(playbackState)
    }

    override fun onPlaybackSuppressionReasonChanged(suppressionReason: Int) {
        logger.trace { "enter $suppressionReason" }
        adapterRef.get()?.onPlaybackSuppressionReasonChanged(suppressionReason)
    }

    override fun onPlayerError(error: PlaybackException) {
        logger.warn { "error : $error" }
        adapterRef.get()?.onPlayerError(error)
    }

    override fun onPositionDiscontinuity(@Player.DiscontinuityReason reason: Int) {
        logger.trace { "enter $reason" }
        // Only seek-caused discontinuities reach the adapter; any other reason is logged and
        // dropped.
        if (reason == Player.DISCONTINUITY_REASON_SEEK) {
            adapterRef.get()?.logSeekProcessed()
        }
    }

    override fun onRepeatModeChanged(repeatMode: Int) {
        logger.trace { "enter" }
    }

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
        logger.trace { "enter" }
    }

    override fun onTimelineChanged(timeline: Timeline, reason: Int) {
        logger.trace { "enter" }
    }

    override fun onTracksChanged(tracks: Tracks) {
        val trackGroups = tracks.groups.map { it.mediaTrackGroup }
        // There is one inner list per group and one flag per track, so a single group of three
        // tracks with the second one selected gives [[false, true, false]].
        val trackSelections = tracks.groups.map { group -> (0 until group.length).map(group::isTrackSelected) }
        logger.info { "trackGroup= $trackGroups, trackSelections= $trackSelections" }
        // List equality compares element by element. A call with the same groups as last time
        // sends nothing, and a change in selection alone fires just the selection event below.
        if (this.trackGroups != trackGroups) {
            this.trackGroups = trackGroups
            // notify that the available track groups changed
            listener.onAuxiliaryEvent(PlayerAdapter.EV_AUX_TRACK_AVAILABILITY_CHANGED)
        }
        if (this.trackSelections != trackSelections) {
            this.trackSelections = trackSelections
            // notify that the track selections changed
            listener.onAuxiliaryEvent(PlayerAdapter.EV_AUX_TRACK_SELECTION_CHANGED)
        }
    }
}
