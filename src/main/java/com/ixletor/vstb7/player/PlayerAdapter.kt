/*
 * Defines the adapter contract exposed as Player.playerAdapter: transport calls, view, volume and
 * rate properties, ad context and track control. Results flow back through a Listener as integer
 * event codes, not typed callbacks. Event and AuxiliaryEvent are IntDef annotations, so lint can
 * check those integers against the constants in the companion object. A playback event carries up
 * to three Long and two String arguments, which default to -1 and empty. An auxiliary event
 * carries a single untyped params object, which the receiver must interpret by event code.
 */
package com.ixletor.vstb7.player

import android.widget.FrameLayout
import androidx.annotation.IntDef
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.ad.AdRequest
import com.ixletor.vstb7.player.drm.DRMDelegate
import com.ixletor.vstb7.player.model.ResizeMode
import com.ixletor.vstb7.player.text.CaptionSettingsSelector

interface PlayerAdapter : MediaTrackControllable {

	/**
	 * SOURCE retention keeps this annotation out of compiled classes, so it only guides lint and
	 * compile-time checks.
	 */
	@Retention(AnnotationRetention.SOURCE)
	@IntDef(EV_AUX_BASE,
			EV_AUX_TRACK_AVAILABILITY_CHANGED,
			EV_AUX_RENDERED_FIRST_FRAME,
			EV_AUX_VIDEO_SIZE_CHANGED,
			EV_AUX_TRACK_SELECTION_CHANGED,
			EV_AUX_NETWORK_INFO_CHANGED,
			EV_AUX_STREAM_INFO_CHANGED,
			EV_AUX_AUDIO_VOLUME_CHANGED,
			EV_AUX_METADATA_INFO_CHANGED)
	annotation class AuxiliaryEvent


	@Retention(AnnotationRetention.SOURCE)
	@IntDef(EV_BASE,
			EV_PLAYBACK_IDLE,
			EV_PLAYBACK_READY,
			EV_PLAYBACK_RENDER_START,
			EV_PLAYBACK_RENDER_PROGRESS,
			EV_PLAYBACK_RENDER_ENDED,
			EV_PLAYBACK_BUFFERING_START,
			EV_PLAYBACK_BUFFERING_END,
			EV_PLAYBACK_SEEK_START,
			EV_PLAYBACK_SEEK_END,
			EV_PLAYBACK_DISPOSED,
			EV_PLAYBACK_TYPE_CONTENT,
			EV_PLAYBACK_TYPE_AD)
	annotation class Event

	/**
	 * Extending DRMDelegate makes one listener object handle both playback events and DRM
	 * requests, so implementers must supply both.
	 */
	interface Listener : DRMDelegate {
		fun onPlayerViewAvailable(playerView: FrameLayout)

		fun onEvent(@Event event: Int,
		            lArg1: Long = -1,
		            lArg2: Long = -1,
		            lArg3: Long = -1,
		            sArg1: String = "",
		            sArg2: String = ""
		)

		/**
		 * params is Any? and defaults to null, so receivers must cast it according to the event
		 * code and tolerate its absence.
		 */
		fun onAuxiliaryEvent(@AuxiliaryEvent event: Int, params: Any? = null)

		fun onError(error: Error)
	}


	fun load()

	fun play()

	fun pause()

	fun stop()

	fun seek(seekPositionMs: Long)

	fun seekToLiveEdge()

	val isPlayingAd: Boolean



	fun dispose()

	/**
	 * Typed Any?, so callers must cast it to the concrete player type they expect.
	 */
	val rawPlayer: Any?
	/**
	 * Null until load() has created the rendering view, as Player.playerView.
	 */
	val playerView: FrameLayout?
	val adPlayerViews: List<FrameLayout>
	val isLive: Boolean

	var audioVolume: Float
	var resizeMode: ResizeMode
	/**
	 * Named playbackRate here, while Player exposes it as playbackRateFactor, so a mapping between
	 * them is needed.
	 */
	var playbackRate: Float

	val captionSettingSelector: CaptionSettingsSelector

	/**
	 * adLoader is untyped, so the adapter must cast it to whatever ad loader it supports.
	 */
	fun setAdsContext(adLoader: Any, adRequest: AdRequest)

	companion object {
		// Separate bases keep the code ranges apart: playback events are 101-112, auxiliary events
		// 201-208, and the delegate base is 300.
		private const val EV_BASE = 0x00000000 + 0
		// With EV_BASE at 0, this base is 100, so each playback code below is 100 plus its offset,
		// for example SEEK_END is 109.
		private const val EV_PLAYBACK_BASE = EV_BASE + 100
		private const val EV_DELEGATE_BASE = EV_BASE + 300

		//region auxiliary events definition
		private const val EV_AUX_BASE = 0x00000000 + 200
		const val EV_AUX_TRACK_AVAILABILITY_CHANGED = EV_AUX_BASE + 1 //track available and not ready yet
		const val EV_AUX_RENDERED_FIRST_FRAME = EV_AUX_BASE + 2
		const val EV_AUX_VIDEO_SIZE_CHANGED = EV_AUX_BASE + 3

		const val EV_AUX_TRACK_SELECTION_CHANGED = EV_AUX_BASE + 4
		const val EV_AUX_NETWORK_INFO_CHANGED = EV_AUX_BASE + 5
		const val EV_AUX_STREAM_INFO_CHANGED = EV_AUX_BASE + 6
		// Holds 208 while the next line holds 207, so declaration order does not follow value
		// order; check existing values when adding a code.
		const val EV_AUX_AUDIO_VOLUME_CHANGED = EV_AUX_BASE + 8
		const val EV_AUX_METADATA_INFO_CHANGED = EV_AUX_BASE + 7
		//endregion

		//region playback events definition
		/* Player initial after construction */
		const val EV_PLAYBACK_IDLE = EV_PLAYBACK_BASE + 1

		/* Player is fully initialize */
		const val EV_PLAYBACK_READY = EV_PLAYBACK_BASE + 2

		const val EV_PLAYBACK_RENDER_START = EV_PLAYBACK_BASE + 3

		const val EV_PLAYBACK_RENDER_PROGRESS = EV_PLAYBACK_BASE + 4

		const val EV_PLAYBACK_RENDER_ENDED = EV_PLAYBACK_BASE + 5

		const val EV_PLAYBACK_BUFFERING_START = EV_PLAYBACK_BASE + 6

		const val EV_PLAYBACK_BUFFERING_END = EV_PLAYBACK_BASE + 7

		const val EV_PLAYBACK_SEEK_START = EV_PLAYBACK_BASE + 8

		const val EV_PLAYBACK_SEEK_END = EV_PLAYBACK_BASE + 9

		// Evaluates to 110; the IntDef list above must include any new code for lint to accept it.
		const val EV_PLAYBACK_DISPOSED = EV_PLAYBACK_BASE + 10

		const val EV_PLAYBACK_TYPE_CONTENT = EV_PLAYBACK_BASE + 11

		const val EV_PLAYBACK_TYPE_AD = EV_PLAYBACK_BASE + 12
		//endregion
	}
}
