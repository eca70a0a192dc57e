/*
 * Wraps another Player and forwards every property and call to it, while running caller-registered
 * suspend steps at three points: before loading or starting from IDLE (pre-load), on each reported
 * state change, and on each progress update (heartbeat). Each batch of steps runs sequentially in
 * a coroutine launched on the IO dispatcher in a scope the class owns. A private listener, holding
 * the wrapper only weakly, is attached to the composed player when playback starts and detached
 * once the state reaches IDLE. Steps receive this wrapper as their receiver, so Player calls
 * inside a step pass through to composedPlayer.
 */
package com.ixletor.vstb7.player.internal

import android.graphics.Bitmap
import android.widget.FrameLayout
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.ComposablePlayer
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.PlayerAdapter
import com.ixletor.vstb7.player.drm.DRMDelegate
import com.ixletor.vstb7.player.event.Action
import com.ixletor.vstb7.player.event.StreamTimelineEvent
import com.ixletor.vstb7.player.event.StreamTimelineMetadata
import com.ixletor.vstb7.player.model.BufferingState
import com.ixletor.vstb7.player.model.CodecMimeType
import com.ixletor.vstb7.player.model.PlaybackProperties
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.ResizeMode
import com.ixletor.vstb7.player.model.SeekingState
import com.ixletor.vstb7.player.model.TrackVariantInfo
import com.ixletor.vstb7.player.model.VideoSize
import com.ixletor.vstb7.player.text.CaptionSettingsSelector
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class CompositePlayer(override val composedPlayer: Player) : Player, ComposablePlayer {

    /**
     * State-change steps run in registration order, all in one coroutine that is launched for
     * every state change reported while the internal listener is attached.
     */
    override fun addStateChangeStep(step: suspend Player.() -> Unit) {
        stateChangeSteps += step
    }

    /**
     * Heartbeat steps run in registration order, in a new coroutine launched for every progress
     * update reported by the composed player.
     */
    override fun addHeartBeatStep(step: suspend Player.() -> Unit) {
        heartBeatSteps += step
    }

    /**
     * Pre-load steps run when load() is called, or when play() is called while the state is IDLE.
     */
    override fun addPreLoadStep(step: suspend Player.() -> Unit) {
        preLoadSteps += step
    }

    // Creating our own coroutine scope
    private var coroutineScope : CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Created once so that the same instance can be both added to and removed from the composed
     * player.
     */
    private val compositeListener = CompositeListener(this)

    private val preLoadSteps = mutableListOf<suspend Player.() -> Unit>()
    private val stateChangeSteps = mutableListOf<suspend Player.() -> Unit>()
    private val heartBeatSteps  = mutableListOf<suspend Player.() -> Unit>()

    /**
     * A launch in a cancelled scope would not run its body, so a cancelled scope is replaced with
     * a fresh one; steps launched after a cancel then still run.
     */
    private fun scope() : CoroutineScope {
        if(!coroutineScope.isActive) {
            coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        }

        return coroutineScope
    }

    /**
     * Pre-load steps run asynchronously and are not awaited, so they may still be running when
     * composedPlayer.load() is called. The listener is attached before load so that the first
     * state changes are observed.
     */
    override fun load() {
        startPlayback()
        composedPlayer.load()
    }

    /**
     * Resuming after pause does not repeat the pre-load steps, because the state is then not IDLE;
     * after the listener has detached on IDLE, this path attaches it again.
     */
    override fun play() {
        if (playbackState == PlaybackState.IDLE) {
            startPlayback()
        }
        composedPlayer.play()
    }

    /**
     * One coroutine runs all pre-load steps in order; the listener is attached right away, without
     * waiting for those steps.
     */
    private fun startPlayback() {
        scope().launch {
            preLoadSteps.forEach {
                this@CompositePlayer.it()
            }
        }

        composedPlayer.addListener(compositeListener)
    }

    /**
     * With the default cancel = false, the scope stays alive, so steps already launched keep
     * running after detaching; passing true also cancels them.
     */
    private fun stopListening(cancel: Boolean = false) {
        composedPlayer.removeListener(compositeListener)
        if (cancel) {
            scope().cancel()
        }
    }

    /**
     * From here through getThumbnail, every member only forwards to composedPlayer; only load and
     * play add behaviour of their own.
     */
    override val contentURL: String
        get() = composedPlayer.contentURL

    override val rawPlayer: Any?
        get() = composedPlayer.rawPlayer

    override val playerView: FrameLayout?
        get() = composedPlayer.playerView

    override val playbackState: PlaybackState
        get() = composedPlayer.playbackState

    override val bufferingState: BufferingState
        get() = composedPlayer.bufferingState

    override var resizeMode: ResizeMode
        get() = composedPlayer.resizeMode
        set(resizeMode) {
            composedPlayer.resizeMode = resizeMode
        }

    override val captionSettingsSelector: CaptionSettingsSelector
        get() = composedPlayer.captionSettingsSelector

    override val isLive: Boolean
        get() = composedPlayer.isLive

    override val currentOffsetFromLiveEdgeMs: Long
        get() = composedPlayer.currentOffsetFromLiveEdgeMs

    override val currentTimeInWindowMs: Long
        get() = composedPlayer.currentTimeInWindowMs

    override val currentWindowDurationMs: Long
        get() = composedPlayer.currentWindowDurationMs

    override val currentEpochTimeMs: Long
        get() = composedPlayer.currentEpochTimeMs

    override val isPlayingAd: Boolean
        get() = composedPlayer.isPlayingAd

    override val seekingState: SeekingState
        get() = composedPlayer.seekingState

    override val playbackProperties: PlaybackProperties
        get() = composedPlayer.playbackProperties

    override val playerAdapter: PlayerAdapter
    get() = composedPlayer.playerAdapter

    override var audioVolume: Float
        get() = composedPlayer.audioVolume
        set(audioVolume) {
            composedPlayer.audioVolume = audioVolume
        }

    override fun pause() {
        composedPlayer.pause()
    }

    override fun seek(positionInMs: Long) {
        composedPlayer.seek(positionInMs)
    }

    override fun seekToLiveEdge() {
        composedPlayer.seekToLiveEdge()
    }

    override fun stop() {
        composedPlayer.stop()
    }

    /**
     * Declares the decoder query exception for Java callers; any exception from the composed
     * player propagates unchanged.
     */
    @Throws(MediaCodecUtil.DecoderQueryException::class)
    override fun getMaxSupportedSecuredDecoderInstances(mimeType: CodecMimeType, tunnelingMode: Boolean): Int {
        return composedPlayer.getMaxSupportedSecuredDecoderInstances(mimeType, tunnelingMode)
    }

    /**
     * Listeners added here go straight to composedPlayer, not through compositeListener, so they
     * receive callbacks but do not trigger any steps.
     */
    override fun addListener(listener: Player.Listener) {
        composedPlayer.addListener(listener)
    }

    override fun removeListener(listener: Player.Listener) {
        composedPlayer.removeListener(listener)
    }

    override fun addAuxiliaryListener(listener: Player.AuxiliaryListener) {
        composedPlayer.addAuxiliaryListener(listener)
    }

    override fun removeAuxiliaryListener(listener: Player.AuxiliaryListener) {
        composedPlayer.removeAuxiliaryListener(listener)
    }

    override var drmDelegate: DRMDelegate?
        get() = composedPlayer.drmDelegate
        set(delegate) {
            composedPlayer.drmDelegate = delegate
        }

    override fun send(streamTimelineEvent: StreamTimelineEvent, suggestedAction: Action, metadata: StreamTimelineMetadata?) {
        composedPlayer.send(streamTimelineEvent, suggestedAction, metadata)
    }

    override fun abort(error: Error) {
        composedPlayer.abort(error)
    }

    override fun setPreferredBitrateThresholds(maxBitrate: Int, minBitrate: Int) {
        composedPlayer.setPreferredBitrateThresholds(maxBitrate, minBitrate)
    }

    @Deprecated(message = "Replaced with setPreferredBitrateThresholds")
    override fun setPreferredPeakBitrateThreshold(type: TrackVariantInfo.Type, bitrateThreshold: Int) {
        composedPlayer.setPreferredPeakBitrateThreshold(type, bitrateThreshold)
    }

    override fun setPreferredTrackVariant(type: TrackVariantInfo.Type, variantInfo: TrackVariantInfo) {
        composedPlayer.setPreferredTrackVariant(type, variantInfo)
    }

    override fun activeTrackVariant(type: TrackVariantInfo.Type): TrackVariantInfo {
        return composedPlayer.activeTrackVariant(type)
    }

    override fun availableTrackVariants(type: TrackVariantInfo.Type): Array<TrackVariantInfo> {
        return composedPlayer.availableTrackVariants(type)
    }

    override var playbackRateFactor: Float
        get() = composedPlayer.playbackRateFactor
        set(playbackRateFactor) {
            composedPlayer.playbackRateFactor = playbackRateFactor
        }

    override fun getThumbnail(positionMs: Long, thumbnailHandler: (Bitmap) -> Unit) {
        composedPlayer.getThumbnail(positionMs,thumbnailHandler)
    }

    /**
     * Registered on the composed player. The weak reference keeps this registration from holding
     * the CompositePlayer in memory; once that object is collected, every callback does nothing.
     */
    private class CompositeListener(compositePlayer: CompositePlayer) : Player.Listener {

        private val playerRef = WeakReference(compositePlayer)
        private val player: CompositePlayer?
            get() = playerRef.get()

        override fun onPlayerViewAvailable(playerView: FrameLayout) {
            // no-op
        }

        /**
         * A new coroutine is launched for each change, so on the IO dispatcher the steps of two
         * quick changes may run at the same time. On IDLE the listener detaches, so later changes
         * trigger no steps until load or play-from-IDLE attaches it again. Steps launched for the
         * IDLE change itself still run.
         */
        override fun onStateChange(playbackState: PlaybackState, bufferingState: BufferingState, seekingState: SeekingState) {
            player?.apply {
                scope().launch {
                    stateChangeSteps.forEach {
                        this@apply.it()
                    }
                }

                if (playbackState == PlaybackState.IDLE) {
                    stopListening()
                }
            }
        }

        override fun onActiveTrackVariantChanged(variantInfo: TrackVariantInfo) {
            // no-op
        }

        /**
         * Both arguments are ignored; steps that need the position must read it from the player,
         * such as currentTimeInWindowMs.
         */
        override fun onProgressUpdate(currentPositionInMs: Long, durationInMs: Long) {
            player?.apply {
                scope().launch {
                    heartBeatSteps.forEach {
                        this@apply.it()
                    }
                }
            }
        }

        override fun onStreamEnded() {
            // no-op
        }

        override fun onEventReceived(streamTimelineEvent: StreamTimelineEvent, suggestedAction: Action, metadata: StreamTimelineMetadata?) {
            // no-op
        }

        override fun onError(error: Error) {
            // no-op
        }
    }
}
