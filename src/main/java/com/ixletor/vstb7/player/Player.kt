/*
 * Defines the public playback contract: state and timing properties, transport controls, listener
 * registration, track control from MediaTrackControllable and event sending from EventSender.
 * Every callback in Listener and AuxiliaryListener has an empty default body, so implementers
 * override only the callbacks they need. Per its own comment, rawPlayer stays null until load()
 * creates the underlying player, and playerView is nullable for the same lifecycle reason. The
 * lower-level PlayerAdapter is exposed alongside, so callers can reach integer-coded events as
 * well as these typed callbacks.
 */
package com.ixletor.vstb7.player

import android.graphics.Bitmap
import android.widget.FrameLayout
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.drm.DRMDelegate
import com.ixletor.vstb7.player.event.Action
import com.ixletor.vstb7.player.event.EventSender
import com.ixletor.vstb7.player.event.StreamTimelineEvent
import com.ixletor.vstb7.player.event.StreamTimelineMetadata
import com.ixletor.vstb7.player.info.playback.MetadataInformation
import com.ixletor.vstb7.player.info.playback.NetworkInformation
import com.ixletor.vstb7.player.info.playback.StreamInformation
import com.ixletor.vstb7.player.model.BufferingState
import com.ixletor.vstb7.player.model.CodecMimeType
import com.ixletor.vstb7.player.model.PlaybackProperties
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.ResizeMode
import com.ixletor.vstb7.player.model.SeekingState
import com.ixletor.vstb7.player.model.TrackVariantInfo
import com.ixletor.vstb7.player.model.VideoSize
import com.ixletor.vstb7.player.text.CaptionSettingsSelector

interface Player : EventSender, MediaTrackControllable {

	/* Listener */
	interface Listener {

		fun onError(error: Error) {}

		fun onPlayerViewAvailable(playerView: FrameLayout) {}

		/**
		 * Delivers all three state dimensions in one call, so a listener can react to a
		 * combination without tracking the states separately.
		 */
		fun onStateChange(playbackState: PlaybackState,
		                  bufferingState: BufferingState,
		                  seekingState: SeekingState) {}

		fun onProgressUpdate(currentTimeInWindowMs: Long,
		                     currentWindowDurationMs: Long) { }

		fun onVideoSizeChanged(videoSize: VideoSize) {}

		fun onActiveTrackVariantChanged(variantInfo: TrackVariantInfo) {}

		fun onAudioVolumeChanged(volume: Float) {}

		fun onTrackAvailabilityChanged() {}

		fun onStreamEnded() {}

		/**
		 * streamTimelineMetadata defaults to null, so implementations must handle events that
		 * arrive without metadata.
		 */
		fun onEventReceived(streamTimelineEvent: StreamTimelineEvent,
		                    suggestedAction: Action,
		                    streamTimelineMetadata: StreamTimelineMetadata? = null) {}
	}

	/* Auxiliary Listener */
	interface AuxiliaryListener {

		fun onStreamInfoChanged(streamInfo: StreamInformation) {}

		fun onNetworkInfoChanged(networkInfo: NetworkInformation) {}

		fun onMetadataInfoChanged(metadataInfo: MetadataInformation) {}
	}

	/* Properties */

	/**
	 * The underlying player, null until it is created on load().
	 */
	val rawPlayer: Any?
	val playerView: FrameLayout?
	val contentURL: String
	val playbackProperties: PlaybackProperties
	val playbackState: PlaybackState
	val seekingState: SeekingState
	val bufferingState: BufferingState
	val currentTimeInWindowMs: Long
	val currentWindowDurationMs: Long
	val currentOffsetFromLiveEdgeMs: Long
	val currentEpochTimeMs: Long

	/**
	 * Declared as var, so implementations must apply a new rate to playback on assignment, not
	 * just store it.
	 */
	var playbackRateFactor: Float
	var resizeMode: ResizeMode
	var drmDelegate: DRMDelegate?
	var audioVolume: Float

	val captionSettingsSelector: CaptionSettingsSelector

	/**
	 * Gives access to the adapter layer, whose Listener reports integer event codes and DRM
	 * callbacks rather than the typed callbacks above.
	 */
	val playerAdapter: PlayerAdapter


	/* Methods*/

	fun load()

	fun play()

	fun pause()

	fun stop()

	fun abort(error: Error)

	fun seek(seekPoint: Long)

	/**
	 * The bitmap is returned through thumbnailHandler rather than as a return value, so the result
	 * can arrive after this call returns.
	 */
	fun getThumbnail(positionMs: Long, thumbnailHandler: (Bitmap) -> Unit)

	fun seekToLiveEdge()

	val isPlayingAd: Boolean
	val isLive: Boolean

	fun addListener(listener: Listener)

	fun removeListener(listener: Listener)

	fun addAuxiliaryListener(listener: AuxiliaryListener)

	fun removeAuxiliaryListener(listener: AuxiliaryListener)

	/**
	 * Returns the maximum supported instances of a Secured Decoder; the default implementation returns -1.
	 */
	@Throws(MediaCodecUtil.DecoderQueryException::class)
	public fun getMaxSupportedSecuredDecoderInstances(mimeType: CodecMimeType = CodecMimeType.H264, tunnelingMode: Boolean = false): Int {
		// The @Throws annotation lets Java callers catch DecoderQueryException from
		// implementations that query MediaCodec, even though this default body never throws.
		return -1
	}
}
