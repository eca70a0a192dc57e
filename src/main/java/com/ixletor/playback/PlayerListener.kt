/*
 * Forwards one player's callbacks to React Native as device events, and feeds the matching Youbora
 * and Conviva reporters held in QpNxgPlayerModule's lists under the same player id. Each callback
 * builds a payload map, and sendEvent stamps it with the player id before emitting it through
 * RCTDeviceEventEmitter. The first LOADED state creates any reporter that is missing for this
 * player. State changes and errors are then passed to whichever reporters exist. The listener
 * holds the React context only weakly, so once that context is collected, events are dropped and
 * reporters are no longer configured.
 */
package com.ixletor.playback

import android.util.Log
import android.widget.FrameLayout
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.event.Action
import com.ixletor.vstb7.player.event.StreamTimelineEvent
import com.ixletor.vstb7.player.event.StreamTimelineMetadata
import com.ixletor.vstb7.player.model.BufferingState
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.SeekingState
import com.ixletor.vstb7.player.model.TrackVariantInfo
import java.lang.ref.WeakReference

/**
 * The PE_ constants are keys inside event payload maps, while the PLAYER_EVENT_ constants are
 * event names, so the error key and the error event can share the same string.
 */
const val PE_ERROR_PARAM_ERROR_INFO = "error"
const val PE_PLAYBACK_AUTO_PLAY_ON_LOAD = "autoPlayOnLoad"
const val PE_PLAYBACK_INIT_START_TIME = "initialStartTimeMillis"
const val PE_PLAYBACK_PREF_BUFFER_DURATION_AFTER_REBUFFER = "preferredBufferDurationAfterRebufferMs"
const val PE_PLAYBACK_PREF_INIT_BUFFER_DURATION = "preferredInitialBufferDurationMs"
const val PE_PLAYBACK_PREF_MAX_BUFFER_DURATION = "preferredMaxBufferDurationMs"
const val PE_PLAYBACK_PREF_MIN_BUFFER_DURATION = "preferredMinBufferDurationMs"
const val PE_PLAYBACK_PREF_MIN_LOADABLE_RETRY_COUNT = "preferredMinLoadableRetryCountMs"
const val PE_PROGRESS_UPDATE_PARAM_CURRENT_POS = "currentPosition"
const val PE_PROGRESS_UPDATE_PARAM_DURATION = "duration"
const val PE_STATE_UPDATE_PARAM_BUFFERING_STATE = "bufferingState"
const val PE_STATE_UPDATE_PARAM_PB_STATE = "playbackState"
const val PE_STATE_UPDATE_PARAM_SEEKING_STATE = "seekingState"
const val PE_TRACK_VARIANT_INFO_LANGUAGE_CODE = "languageCode"
const val PE_TRACK_VARIANT_INFO_MIME_TYPE = "mimeType"
const val PE_TRACK_VARIANT_INFO_DISPLAY_NAME = "displayName"
const val PE_TRACK_VARIANT_INFO_TYPE = "type"
const val PLAYER_EVENT_DID_FINISH_PLAYING = "playerDidFinishPlaying"
const val PLAYER_EVENT_ERROR = "error"
const val PLAYER_EVENT_PROGRESS_UPDATE = "progressUpdate"
const val PLAYER_EVENT_STATE_CHANGE = "stateChange"
const val PLAYER_EVENT_TRACK_AVAILABILITY_CHANGED = "trackAvailabilityChanged"
const val PLAYER_EVENT_TRACK_VARIANT_CHANGED = "trackVariantChanged"
/**
 * sendEvent adds this key to every emitted payload, which lets JS listeners tell apart events from
 * several players that share one emitter.
 */
const val PLAYER_EVENT_UPDATE_PLAYER_ID = "playerID"

 class PlayerListener(reactContext: ReactContext, private val playerId: Int) : Player.Listener {

    /**
     * A weak reference keeps this listener, which the player may hold for a long time, from
     * keeping the React context alive.
     */
    private val weakContext: WeakReference<ReactContext>

    init {
        weakContext = WeakReference(reactContext)
    }

    /**
     * The getter is read again on each access, so the context can turn null between two reads
     * within one callback.
     */
    private val reactContext
        get() = weakContext.get()


    override fun onActiveTrackVariantChanged(variantInfo: TrackVariantInfo) {
        Log.v("QpNxgPlayer", "variantInfo: $variantInfo")
        sendEvent(
            reactContext,
            PLAYER_EVENT_TRACK_VARIANT_CHANGED,
            toTrackVariantInfoJS(variantInfo)
        )
    }

    override fun onTrackAvailabilityChanged() {
        Log.v("QpNxgPlayer", "trackAvailabilityChanged")
        sendEvent(
            reactContext,
            PLAYER_EVENT_TRACK_AVAILABILITY_CHANGED,
            Arguments.createMap()
        )
    }

    override fun onError(error: Error) {
        Log.v("QpNxgPlayer", "error: $error")
        sendEvent(
            reactContext,
            PLAYER_EVENT_ERROR,
            toPlayerErrorJS(error)
        )
        // The JS event is emitted first, and each reporter is told of the error only if one is
        // already registered for this player.
        QpNxgPlayerModule.youboraReporterList[playerId]?.setYouboraPlaybackError(error)
        QpNxgPlayerModule.convivaReporterList[playerId]?.videoReportPlaybackError(error.errorMessage)
    }

    override fun onProgressUpdate(
        currentTimeInWindowMillis: Long,
        currentWindowDurationMillis: Long
    ) {
        // This runs on every progress tick without logging, unlike the other callbacks.
        sendEvent(
            reactContext,
            PLAYER_EVENT_PROGRESS_UPDATE,
            toProgressUpdateJS(
                currentTimeInWindowMillis,
                currentWindowDurationMillis
            )
        )
    }

    override fun onStateChange(
        playbackState: PlaybackState,
        bufferingState: BufferingState,
        seekingState: SeekingState
    ) {
        Log.i("QpNxgPlayer", "playbackState: ${playbackState.name}")
        sendEvent(
            reactContext,
            PLAYER_EVENT_STATE_CHANGE,
            toPlaybackStateJS(playbackState, bufferingState, seekingState)
        )

        // Reporters are created lazily on the first LOADED state with no existing entry, and only
        // while the context is still alive, because configuration needs it.
        if (playbackState == PlaybackState.LOADED && QpNxgPlayerModule.youboraReporterList[playerId] == null) {
            reactContext?.let {
                QpNxgPlayerModule.configureYoubora(playerId, it)
            }
        }
        if(playbackState == PlaybackState.LOADED && QpNxgPlayerModule.convivaReporterList[playerId] == null){
            reactContext?.let {
                QpNxgPlayerModule.configureConviva(playerId, it)
            }
        }
        // These calls run after the configuration above, so a reporter that configuration places
        // in the list also receives this LOADED state.
        QpNxgPlayerModule.youboraReporterList[playerId]?.onStateChange(playbackState)
        QpNxgPlayerModule.convivaReporterList[playerId]?.onStateChange(playbackState)
    }

    override fun onPlayerViewAvailable(playerView: FrameLayout) {
        //NOP
    }

    override fun onEventReceived(
        streamTimelineEvent: StreamTimelineEvent,
        suggestedAction: Action,
        streamTimelineMetadata: StreamTimelineMetadata?
    ) {
        //NOP
    }

    override fun onStreamEnded() {
        // Only the Conviva reporter is released when the stream ends, and the finish event is sent
        // afterwards.
        QpNxgPlayerModule.convivaReporterList[playerId]?.release()
        sendEvent(
            reactContext,
            PLAYER_EVENT_DID_FINISH_PLAYING,
            Arguments.createMap()
        )
    }

    private fun sendEvent(
        context: ReactContext?,
        eventName: String,
        params: WritableMap
    ) {
        // With no live context, the event is dropped silently, before anything is logged.
        context ?: return
        Log.d("QpNxgPlayer", "sendEvent: >>$eventName<<")
        // This writes into the caller's map, replacing any existing playerID entry.
        params.putInt(PLAYER_EVENT_UPDATE_PLAYER_ID, playerId)
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(
            eventName,
            params
        )
    }
}
