/*
 * Wraps the Conviva SDK to report video and ad analytics for a React Native player. The
 * constructor initializes ConvivaAnalytics with the customer key, an optional gateway URL and INFO
 * logging. videoAnalytics is lateinit: buildConvivaAnalytics must set it before release, error or
 * metric calls. adAnalytics is also lateinit and must be set by initAdSession before the ad
 * methods. Several methods take a ConvivaVideoAnalytics argument and use it instead of the field.
 */
package com.ixletor

import android.content.Context

import com.conviva.sdk.ConvivaAdAnalytics
import com.conviva.sdk.ConvivaAnalytics
import com.conviva.sdk.ConvivaSdkConstants
import com.conviva.sdk.ConvivaVideoAnalytics
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap
import com.google.ads.interactivemedia.v3.api.AdsLoader
import com.ixletor.vstb7.player.model.PlaybackState

/**
 * Sent as PLAYER_NAME in each session's content info.
 */
const val PLAYER_APPLICATION_NAME = "QPNxgConvivaReporter"
class QPNxgConvivaReporter(reactContext: ReactContext,
                            customerKey: String,
                            gatewayURL: String?){
    /**
     * Starts as the React context; initConviva can replace it, and initAdSession uses whichever is
     * current.
     */
    private var context: Context = reactContext
    lateinit var videoAnalytics: ConvivaVideoAnalytics
    private lateinit var adAnalytics : ConvivaAdAnalytics

    init{
        val settings = HashMap<String, Any?>()
        settings[ConvivaSdkConstants.GATEWAY_URL] = gatewayURL
        settings[ConvivaSdkConstants.LOG_LEVEL] = ConvivaSdkConstants.LogLevel.INFO
        ConvivaAnalytics.init(context, customerKey, settings)
    }

    /**
     * Re-initializes the SDK with a new context and gateway, without the LOG_LEVEL setting the
     * constructor passes.
     */
    fun initConviva(_context: Context, gatewayURL: String, customerKey: String) {
        context = _context
        val settings = HashMap<String, Any>()
        settings[ConvivaSdkConstants.GATEWAY_URL] = gatewayURL
        ConvivaAnalytics.init(context, customerKey, settings)
    }

    /**
     * Matched with equals, so only PlaybackState.STOPPING triggers release; any other value is
     * ignored.
     */
    fun onStateChange(playbackState: Any) {
        when(playbackState) {
            PlaybackState.STOPPING -> release()
            else -> {}
        }
    }

    /**
     * Ends the session, releases the video analytics, then the SDK; adAnalytics needs
     * releaseAdAnalytics separately.
     */
    fun release() {
        videoAnalytics.reportPlaybackEnded()
        videoAnalytics.release()
        ConvivaAnalytics.release()
    }

    fun releaseAdAnalytics() {
        adAnalytics.release()
    }

    /**
     * Builds a new instance and returns it without storing it, unlike buildConvivaAnalytics.
     */
    fun getInstance (context: Context): ConvivaVideoAnalytics {
        return ConvivaAnalytics.buildVideoAnalytics(context);
    }

    fun buildConvivaAnalytics(context: Context){
        this.videoAnalytics = ConvivaAnalytics.buildVideoAnalytics(context)
    }

    fun onContentPlaybackStart(
        videoAnalytics: ConvivaVideoAnalytics,
        player: Any?,
        playerData: ReadableMap,
        isLive: Boolean, viewerId: String?, assetName: String?) {
        val contentInfo: MutableMap<String, Any?> = HashMap()
        // If mediaURL is absent, the STREAM_URL key is still set, with a null value.
        contentInfo[ConvivaSdkConstants.STREAM_URL] =
            if (playerData.hasKey("mediaURL")) playerData.getString("mediaURL") else null
        contentInfo[ConvivaSdkConstants.ASSET_NAME] = assetName
        contentInfo[ConvivaSdkConstants.IS_LIVE] = isLive
        contentInfo[ConvivaSdkConstants.PLAYER_NAME] = PLAYER_APPLICATION_NAME
        contentInfo[ConvivaSdkConstants.VIEWER_ID] = viewerId
        // The player is attached first, then the session is reported as requested with this
        // content info.
        videoAnalytics.setPlayer(player)
        videoAnalytics.reportPlaybackRequested(contentInfo)
    }

    fun onContentPlaybackEnded(videoAnalytics: ConvivaVideoAnalytics) {
        videoAnalytics.reportPlaybackEnded()
    }

    fun initAdSession(
        adsLoader: AdsLoader,
        videoAnalytics: ConvivaVideoAnalytics,
        url: String
    ) {
        // Ties the ad analytics to the given video analytics and the current context, replacing
        // any earlier instance.
        this.adAnalytics = ConvivaAnalytics.buildAdAnalytics(context, videoAnalytics)
    }

    /**
     * Throws if initAdSession has not run yet.
     */
    fun releaseAdSession() {
        adAnalytics.release()
    }

    fun videoReportPlaybackError(message: String) {
        // Every error reported this way is marked FATAL.
        videoAnalytics.reportPlaybackError(message, ConvivaSdkConstants.ErrorSeverity.FATAL)
    }

    fun reportPlayMetrics() {
        // Each call passes only a metric key, with no value.
        videoAnalytics.reportPlaybackMetric("Conviva.playback_bitrate")
        videoAnalytics.reportPlaybackMetric("Conviva.playback_bitrate")
        videoAnalytics.reportPlaybackMetric("Conviva.playback_seek_started")
        videoAnalytics.reportPlaybackMetric("Conviva.playback_seek_ended")
        videoAnalytics.reportPlaybackMetric("Conviva.playback_head_time")
        videoAnalytics.reportPlaybackMetric("Conviva.playback_buffer_length")
        videoAnalytics.reportPlaybackMetric("Conviva.playback_frame_rate")
        videoAnalytics.reportPlaybackMetric("Conviva.playback_cdn_ip")
        videoAnalytics.reportPlaybackMetric("Conviva.playback_dropped_frames_count")
    }

    fun videoReportAdMetrics() {
        // Ad metrics go through adAnalytics, so initAdSession must have run first.
        adAnalytics.reportAdMetric("Conviva.playback_seek_started")
        adAnalytics.reportAdMetric("Conviva.playback_seek_ended")
        adAnalytics.reportAdMetric("Conviva.playback_head_time")
        adAnalytics.reportAdMetric("Conviva.playback_buffer_length")
        adAnalytics.reportAdMetric("Conviva.playback_frame_rate")
    }
}
