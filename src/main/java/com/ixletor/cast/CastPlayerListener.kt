/*
 * Forwards Cast player events to React Native JavaScript. Each Player.Listener callback that
 * carries playback data turns its arguments into a JS map with the playback conversion helpers and
 * emits it under a fixed event name. The React context is held weakly, and every emit goes through
 * sendEvent, which quietly drops the event once the context has been collected. The player view,
 * timeline and stream-end callbacks are accepted but send nothing. QPNxgCastAuthorizerModule adds
 * this listener to the Cast player in attachListener and removes it in detachListener.
 */
package com.ixletor.cast

import android.util.Log
import android.widget.FrameLayout
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.ixletor.playback.toPlaybackStateJS
import com.ixletor.playback.toPlayerErrorJS
import com.ixletor.playback.toProgressUpdateJS
import com.ixletor.playback.toTrackVariantInfoJS
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.event.Action
import com.ixletor.vstb7.player.event.StreamTimelineEvent
import com.ixletor.vstb7.player.event.StreamTimelineMetadata
import com.ixletor.vstb7.player.model.BufferingState
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.SeekingState
import com.ixletor.vstb7.player.model.TrackVariantInfo
import com.ixletor.vstb7.player.model.VideoSize
import java.lang.ref.WeakReference

/**
 * Listens for player events of the Cast player and emits them to JS
 */
class CastPlayerListener(reactContext: ReactContext) : Player.Listener {

    /**
     * Held weakly so that registering this listener does not keep the React context alive; once
     * the reference is cleared, every later event is dropped.
     */
    private val weakContext: WeakReference<ReactContext> = WeakReference(reactContext)

    /**
     * Read fresh on each callback and null after the context has been garbage collected.
     */
    private val reactContext: ReactContext? get() = weakContext.get()

    override fun onError(error: Error) {
        Log.v(MODULE_NAME, "castError: $error")
        sendEvent(reactContext, "castError", toPlayerErrorJS(error))
    }

    override fun onStateChange(
        playbackState: PlaybackState,
        bufferingState: BufferingState,
        seekingState: SeekingState
    ) {
        // All three state values go out together in one castStateChange payload, so JS gets them
        // as one snapshot rather than as three separate events.
        sendEvent(reactContext, "castStateChange", toPlaybackStateJS(playbackState, bufferingState, seekingState))
    }

    override fun onActiveTrackVariantChanged(variantInfo: TrackVariantInfo) {
        Log.v(MODULE_NAME, "castVariantInfo: $variantInfo")
        sendEvent(reactContext, "castTrackVariantChanged", toTrackVariantInfoJS(variantInfo))
    }

    override fun onTrackAvailabilityChanged() {
        Log.v(MODULE_NAME, "castTrackAvailabilityChanged")

        // An empty map is sent because emit takes a params map; the event name alone is the whole
        // signal.
        sendEvent(reactContext, "castTrackAvailabilityChanged", Arguments.createMap())
    }

    override fun onProgressUpdate(currentTimeInWindowMillis: Long, currentWindowDurationMillis: Long) {
        // This fires often, so it is not logged at verbose level like errors and variant changes
        // are; sendEvent still logs each emit at debug level.
        sendEvent(reactContext, "castProgressUpdate", toProgressUpdateJS(currentTimeInWindowMillis, currentWindowDurationMillis))
    }

    /**
     * The caller reads the weak reference once and passes it in, so the null check and the emit
     * use the same context even if the reference is cleared in between.
     */
    private fun sendEvent(reactContext: ReactContext?, eventName: String, params: WritableMap) {
        if (reactContext == null) { return }
        Log.d(MODULE_NAME, "sendEvent: >>$eventName<<")
        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
    }

    override fun onPlayerViewAvailable(playerView: FrameLayout) {
        // Do nothing for Cast
    }
    
    override fun onEventReceived(
        streamTimelineEvent: StreamTimelineEvent,
        suggestedAction: Action,
        streamTimelineMetadata: StreamTimelineMetadata?
    ) {
        // Do nothing - timeline events are not forwarded to JS
    }

    override fun onStreamEnded() {
        // Do nothing - stream ended events are not forwarded to JS
    }
}
