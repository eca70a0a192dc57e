/*
 * Controls playback on a Cast receiver through the session's RemoteMediaClient, and turns request
 * results and receiver status changes into listener events and errors. Construction queues a
 * main-thread coroutine that takes the session's client and registers the status callback, the
 * ad-info parser and a 1-second progress listener. Until that coroutine runs, remoteMediaClient is
 * null, so commands skip their requests and getters return fallbacks. Most commands launch on the
 * main scope, send a request and route its result to an on...Result handler, which reports
 * failures as Error objects and some successes as numeric events. A successful load fills
 * availableTracks from the receiver's media status, and the track query and selection methods read
 * that list; dispose detaches the callbacks and clears the client.
 */
package com.ixletor.vstb7.cast.internal

import android.widget.FrameLayout
import com.google.android.gms.cast.MediaError
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaSeekOptions
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.MediaTrack
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.ixletor.vstb7.cast.computeRemoteMediaClientPlaybackRate
import com.ixletor.vstb7.cast.model.CastAsset
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.PlayerAdapter
import com.ixletor.vstb7.player.ad.AdRequest
import com.ixletor.vstb7.player.model.PlayerContext
import com.ixletor.vstb7.player.model.ResizeMode
import com.ixletor.vstb7.player.model.TrackVariantInfo
import com.ixletor.vstb7.player.text.CaptionSettingsSelector
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class CastPlayerAdapter(
    private val castSession: CastSession,
    private val listener: RemoteMediaEventListener,
    private val logger: Logger
) : PlayerAdapter {
    /**
     * Source-only marker placed on the Int parameter of toTrackType; it has no members and no
     * effect at runtime.
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class MediaTrackType {}

    @Retention(AnnotationRetention.SOURCE)
    annotation class RemoteMediaEvent {}

    /**
     * Adds onRemoteMediaEvent for the companion object's state codes; the calls in this class pass
     * only the event, so the numeric arguments stay -1 and the strings stay empty.
     */
    interface RemoteMediaEventListener : PlayerAdapter.Listener {
        fun onRemoteMediaEvent(event: Int, lArg1: Long = -1, lArg2: Long = -1, lArg3: Long = -1, sArg1: String = "", sArg2: String = "")
    }

    /**
     * Wrapping the asset makes the serialized custom data a JSON object with the single key
     * castAsset and the asset's fields nested under it; Moshi generates the adapter for this
     * class.
     */
    @JsonClass(generateAdapter = true)
    data class CastAssetWrapper(val castAsset: CastAsset)

    private var remoteMediaClient: RemoteMediaClient? = null
    /**
     * Read-only alias of remoteMediaClient; both names read the same field, so when dispose clears
     * one, it clears the other.
     */
    private val remoteClient: RemoteMediaClient?
        get() = remoteMediaClient

    /**
     * loadAvailableTracks replaces this whole array after each successful load; until then track
     * queries find nothing.
     */
    private var availableTracks: Array<TrackVariantInfo> = emptyArray()
    /**
     * Assigned only when the receiver confirms a track change, or set to NONE when that same track
     * is chosen again; it must be checked with isInitialized before reading, as
     * setPreferredTrackVariant does.
     */
    private lateinit var activeVariant: TrackVariantInfo

    /**
     * The getter reports the receiver's stream volume, or -1f while there is no client or media status.
     */
    override var audioVolume: Float
        get() = remoteMediaClient?.mediaStatus?.streamVolume?.toFloat() ?: -1f
        set(volume) {
            setStreamVolume(volume)
        }

    override val captionSettingSelector: CaptionSettingsSelector
        get() = TODO("Not yet implemented")

    val contentURL: String
        get() = remoteClient?.mediaInfo?.contentUrl ?: ""

    /**
     * The getter returns -1f when there is no client or media status. The setter passes the rate
     * through computeRemoteMediaClientPlaybackRate before sending it, and only a failed request is
     * reported, as an error.
     */
    override var playbackRate: Float
        get() = remoteMediaClient?.mediaStatus?.playbackRate?.toFloat() ?: -1f
        set(playbackRate) {
            val rate = computeRemoteMediaClientPlaybackRate(playbackRate)
            scope.launch {
                remoteMediaClient
                    ?.setPlaybackRate(rate)
                    ?.setResultCallback { result -> onSetPlaybackRateResult(result) }
            }
        }

    private fun setStreamVolume(volume: Float) {
        scope.launch {
            remoteMediaClient?.let {
                // Exactly 0f mutes instead of setting a level; any other value unmutes and is passed
                // as a Double. The result callback is attached to the mute or the volume request.
                if (volume == 0f) {
                    it.setStreamMute(true)
                } else {
                    it.setStreamMute(false)
                    it.setStreamVolume(volume.toDouble())
                }
            }?.setResultCallback { result ->
                onSetAudioVolumeResult(result)
            }
        }
    }

    /**
     * AD while the receiver reports an ad playing, otherwise MAIN, including before a client
     * exists.
     */
    val playerContext: PlayerContext
        get() = remoteMediaClient?.let { if (it.isPlayingAd) PlayerContext.AD else PlayerContext.MAIN } ?: PlayerContext.MAIN

    override val rawPlayer: Any?
        get() = remoteMediaClient

    override var resizeMode: ResizeMode
        get() = ResizeMode.FIT
        set(value) {
            TODO("Not yet implemented")
        }

    override val isLive: Boolean
        get() = remoteMediaClient?.isLiveStream ?: false

    override val isPlayingAd: Boolean
        get() = remoteMediaClient?.isPlayingAd ?: false

    /**
     * Playback renders on the receiver: there is no local view.
     */
    override val playerView: FrameLayout?
        get() = null

    override val adPlayerViews: List<FrameLayout>
        get() = emptyList()

    /**
     * Always throws, because a cast load needs the asset and metadata that loadMedia takes.
     */
    override fun load() {
        throw IllegalStateException("Should use [loadMedia] function instead")
    }

    /**
     * Expects a parameter to load media onto the cast device.
     */
    fun loadMedia(castAsset: CastAsset, mediaMetadata: MediaMetadata) {
        // The request is built on the calling thread; only sending it waits for the main
        // dispatcher.
        val loadRequest = buildLoadRequest(castAsset, mediaMetadata)
        scope.launch {
            remoteMediaClient?.load(loadRequest)?.setResultCallback { result -> onLoadResult(result) }
        }
    }

    override fun pause() {
        scope.launch {
            remoteMediaClient
                ?.pause()
                ?.setResultCallback { result -> onPauseResult(result) }
        }
    }

    override fun play() {
        scope.launch {
            remoteMediaClient
                ?.play()
                ?.setResultCallback { result -> onPlayResult(result) }
        }
    }

    override fun seek(position: Long) {
        // The position is in milliseconds, and RESUME_STATE_PLAY makes the receiver play after the
        // seek even if it was paused.
        val seekOptions = MediaSeekOptions
            .Builder()
            .setPosition(position)
            .setResumeState(MediaSeekOptions.RESUME_STATE_PLAY)
            .build()
        performSeek(seekOptions)
    }

    override fun seekToLiveEdge() {
        // Seeking to infinity asks the receiver for the end of the seekable range, which for a
        // live stream is the live edge; playback then resumes.
        val seekOptions = MediaSeekOptions
            .Builder()
            .setIsSeekToInfinite(true)
            .setResumeState(MediaSeekOptions.RESUME_STATE_PLAY)
            .build()
        performSeek(seekOptions)
    }

    override fun setAdsContext(adLoader: Any, adRequest: AdRequest) {
        TODO("Not yet implemented")
    }

    override fun activeTrackVariant(type: TrackVariantInfo.Type): TrackVariantInfo {
        // No client or no media status gives NONE, while a known status with no matching track
        // gives UNKNOWN below; the first match in availableTracks wins.
        val activeTracks = remoteClient?.mediaStatus?.activeTrackIds ?: return TrackVariantInfo.NONE
        for (trackVariantInfo in availableTracks) {
            // Ids are strings built from MediaTrack.id, so converting back to Long always parses.
            // availableTracks stays empty until a successful load lists the tracks.
            if (activeTracks.contains(trackVariantInfo.id.toLong())
                && trackVariantInfo.type == type
            ) {
                logger.info { "Active track: $trackVariantInfo" }
                return trackVariantInfo
            }
        }
        logger.error { "Cannot get active variant information from receiver." }
        return TrackVariantInfo.UNKNOWN
    }

    override fun availableTrackVariants(type: TrackVariantInfo.Type): Array<TrackVariantInfo> {
        // Keeps the order of availableTracks; before a successful load the result is an empty
        // array.
        val result = mutableListOf<TrackVariantInfo>()
        for (trackVariantInfo in availableTracks) {
            if (trackVariantInfo.type == type) {
                result.add(trackVariantInfo)
            }
        }
        logger.trace { "Available $type tracks: $result" }
        return result.toTypedArray()
    }

    override fun setPreferredBitrateThresholds(maximumBitrate: Int, averageBitrate: Int) {
        TODO("Not yet implemented")
    }

    override fun setPreferredPeakBitrateThreshold(type: TrackVariantInfo.Type, peakBitrate: Int) {
        TODO("Not yet implemented")
    }

    override fun setPreferredTrackVariant(
        type: TrackVariantInfo.Type,
        variantInfo: TrackVariantInfo
    ) {
        // Only the type and languageCode of variantInfo are compared, so every track of that type
        // in that language is chosen. Tracks without a language match each other, because a
        // missing language becomes an empty string.
        val preferredTracks = availableTracks.filter {
            it.type == variantInfo.type && it.languageCode == variantInfo.languageCode
        }.toMutableList()
        if (preferredTracks.isEmpty()) {
            logger.error { "Given Preferred Track not found." }
            return
        }
        // Track ids collected over all preferred tracks, after the receiver's active tracks of other
        // types; choosing the active track again marks the variant as none and leaves it out
        val actives: MutableList<Long> = (remoteClient?.mediaStatus?.activeTrackIds ?: LongArray(0))
            .filter { id -> availableTracks.none { it.id.toLong() == id && it.type == variantInfo.type } }.toMutableList()
        // Each preferred track adds its id and then sends the whole list collected so far. With
        // two matches, two requests go out: the first holds the other-type ids plus the first
        // track, and the second holds both tracks. Each request has its own callback, so
        // onTrackSetResult can run once per track.
        preferredTracks.forEach { info ->
            if (::activeVariant.isInitialized) {
                if (activeVariant.id == info.id) {
                    activeVariant = TrackVariantInfo.NONE // inactive variant
                } else {
                    actives.add(info.id.toLong())
                }
            } else {
                actives.add(info.id.toLong())
            }

            remoteMediaClient?.setActiveMediaTracks(actives.toLongArray())
                ?.setResultCallback { result -> onTrackSetResult(info, result) }
        }
    }

    override fun stop() {
        // Main.immediate runs the block at once when the caller is already on the main thread,
        // instead of posting it behind other queued launches.
        scope.launch(Dispatchers.Main.immediate) {
            remoteMediaClient?.stop()?.setResultCallback { result -> onStopResult(result) }
        }
    }

    override fun dispose() {
        // The callbacks are removed before the client reference is dropped, because removing them
        // needs the client. Afterwards commands find null and do nothing, and getters return their
        // fallbacks.
        scope.launch(Dispatchers.Main.immediate) {
            remoteMediaClient?.unregisterCallback(mediaClientCallback)
            remoteMediaClient?.removeProgressListener(progressListener)
            remoteMediaClient = null
            listener.onEvent(110)
        }
    }

    private fun onProgressUpdate(progress: Long, duration: Long) {
        // Called every 1000 ms by the progress listener registered in init; the device's
        // wall-clock time in milliseconds is sent along with the position and duration.
        listener.onEvent(104, progress, duration, System.currentTimeMillis())
    }

    private fun onTrackSetResult(track: TrackVariantInfo, result: RemoteMediaClient.MediaChannelResult) {
        // On success the confirmed track becomes activeVariant and is sent with auxiliary event
        // 204; a failure is only logged and is not passed to onError.
        if (!result.status.isSuccess) {
            logger.error { "Failed with status code: ${result.status.statusCode}" }
        } else {
            logger.info { "Track set to: $track" }
            activeVariant = track
            listener.onAuxiliaryEvent(204, track)
        }
    }

    private val mediaClientCallback = object : RemoteMediaClient.Callback() {
        override fun onAdBreakStatusUpdated() {
            logger.debug { "Updated ad break status information is received" }
        }

        override fun onMediaError(mediaError: MediaError) {
            logger.debug { "Media error is received: ${mediaError.toJson()}" }
            // A missing detailed code falls back to DEFAULT_ERROR_CODE, and a missing reason falls
            // back to an empty string; the error type is passed unchanged.
            val error = Error.create(mediaError.detailedErrorCode ?: DEFAULT_ERROR_CODE, mediaError.reason ?: "", mediaError.type)
            listener.onError(error)
        }

        override fun onMetadataUpdated() {
            logger.debug { "Updated metadata is received" }
        }

        override fun onPreloadStatusUpdated() {
            logger.debug { "Updated player queue preload status information is received" }
        }

        override fun onQueueStatusUpdated() {
            logger.debug { "Updated player queue status information is received" }
        }

        override fun onSendingRemoteMediaRequest() {
            logger.debug { "Sending request to the receiver" }
        }

        override fun onStatusUpdated() {
            logger.debug { "Updated player status information is received" }
            // Each receiver player state maps to one companion code; a null state, when there is
            // no client or no status, sends nothing.
            when (remoteClient?.mediaStatus?.playerState) {
                MediaStatus.PLAYER_STATE_BUFFERING -> listener.onRemoteMediaEvent(BUFFER_STARTED)
                MediaStatus.PLAYER_STATE_LOADING -> listener.onRemoteMediaEvent(PLAYER_LOADING)
                MediaStatus.PLAYER_STATE_PLAYING -> listener.onRemoteMediaEvent(PLAYER_PLAYING)
                MediaStatus.PLAYER_STATE_PAUSED -> listener.onRemoteMediaEvent(PLAYER_PAUSED)
                MediaStatus.PLAYER_STATE_IDLE -> listener.onRemoteMediaEvent(PLAYER_IDLE)
                MediaStatus.PLAYER_STATE_UNKNOWN -> listener.onRemoteMediaEvent(PLAYER_UNKNOWN)
            }
            // Position is an estimate, so this equality is checked on every status update and can
            // report completion in addition to the state event above; a stream with no duration yet
            // (0) has not completed.
            if ((remoteClient?.streamDuration ?: 0L) > 0L && remoteClient?.approximateStreamPosition == remoteClient?.streamDuration) {
                listener.onRemoteMediaEvent(PLAYBACK_COMPLETED)
            }
        }
    }

    private fun buildLoadRequest(
        asset: CastAsset,
        metadata: MediaMetadata,
    ): MediaLoadRequestData {
        // No track list is attached, so the tracks that loadAvailableTracks later reads come from
        // the media status the receiver reports.
        val mediaInfo = buildMediaInfo(asset, metadata, null)

        // Autoplay starts playback once loading finishes, and the queue data is explicitly null.
        val loadRequestDataBuilder = MediaLoadRequestData.Builder()
            .setMediaInfo(mediaInfo)
            .setQueueData(null)
            .setAutoplay(true)

        // set the initial playback position if provided.
        if (asset.platformAsset.initialPlaybackPositionMs > -1)
            // A value of -1 leaves the start time unset; 0 or more is sent as is, so 0 starts
            // explicitly at the beginning and 30000 starts at 30 seconds.
            loadRequestDataBuilder.setCurrentTime(asset.platformAsset.initialPlaybackPositionMs)

        return loadRequestDataBuilder.build()
    }

    /**
     * RemoteMediaClient calls belong on the main thread; SupervisorJob keeps one failed coroutine
     * from cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    private fun onPauseResult(result: RemoteMediaClient.MediaChannelResult) {
        if (!result.status.isSuccess) {
            logFailure(result)
            // A successful pause sends no event; the fallback text is used when the status carries
            // no message.
            val error = Error.create(result.status.statusCode, result.status.statusMessage ?: "pause call failed")
            listener.onError(error)
        }
    }

    private fun onPlayResult(result: RemoteMediaClient.MediaChannelResult) {
        if (result.status.isSuccess) {
            listener.onEvent(103)
        } else {
            logFailure(result)
            val error = Error.create(result.status.statusCode, result.status.statusMessage ?: "play call failed")
            listener.onError(error)
        }
    }

    private fun onStopResult(result: RemoteMediaClient.MediaChannelResult) {
        if (result.status.isSuccess) {
            listener.onEvent(101)
        } else {
            logFailure(result)
            val error = Error.create(result.status.statusCode, result.status.statusMessage ?: "stop call failed")
            listener.onError(error)
        }
    }

    private fun onLoadResult(result: RemoteMediaClient.MediaChannelResult) {
        if (result.status.isSuccess) {
            // The success event goes out before the track list is rebuilt, so a listener that
            // reacts to it still sees the previous tracks until event 201 follows.
            listener.onEvent(101)
            loadAvailableTracks()
        } else {
            logFailure(result)
            val error = Error.create(result.status.statusCode, result.status.statusMessage ?: "load call failed")
            listener.onError(error)
        }
    }

    private fun onSeekResult(result: RemoteMediaClient.MediaChannelResult) {
        if (result.status.isSuccess) {
            listener.onEvent(108)
        } else {
            logFailure(result)
            val error = Error.create(result.status.statusCode, result.status.statusMessage ?: "seek call failed")
            listener.onError(error)
        }
    }

    private fun onSetPlaybackRateResult(result: RemoteMediaClient.MediaChannelResult) {
        if (!result.status.isSuccess) {
            logFailure(result)
            val error = Error.create(result.status.statusCode, result.status.statusMessage ?: "setPlaybackRate call failed")
            listener.onError(error)
        }
    }

    private fun onSetAudioVolumeResult(result: RemoteMediaClient.MediaChannelResult) {
        if (!result.status.isSuccess) {
            logFailure(result)
            val error = Error.create(result.status.statusCode, result.status.statusMessage ?: "setAudioVolume call failed")
            listener.onError(error)
        }
    }

    private val adsInfoParser = AdsInfoParser()

    private val progressListener = RemoteMediaClient.ProgressListener { progressMs, durationMs -> onProgressUpdate(progressMs, durationMs) }

    /**
     * This block must stay below scope, mediaClientCallback, adsInfoParser and progressListener,
     * because Kotlin runs initializers in textual order and scope must exist before it can launch.
     * The registration itself runs on a later main-thread pass, so remoteMediaClient is null right
     * after construction.
     */
    init {
        scope.launch {
            remoteMediaClient = castSession.remoteMediaClient
            remoteMediaClient?.registerCallback(mediaClientCallback)
            remoteMediaClient?.setParseAdsInfoCallback(adsInfoParser)
            remoteMediaClient?.addProgressListener(progressListener, 1000) // 1 second interval
        }
    }

    private fun logFailure(result: RemoteMediaClient.MediaChannelResult?) {
        // Null results, null statuses and successful statuses log nothing; failures are logged at
        // debug level.
        result?.status?.let {
            if (!it.isSuccess) {
                logger.debug { "Status code: ${it.statusCode}, Message: ${it.statusMessage}" }
            }
        }
    }

    private fun performSeek(seekOptions: MediaSeekOptions) {
        scope.launch(Dispatchers.Main.immediate) {
            remoteMediaClient
                ?.seek(seekOptions)
                ?.setResultCallback { result -> onSeekResult(result = result) }
        }
    }

    private fun loadAvailableTracks() {
        // With no media status or no tracks, availableTracks becomes an empty array.
        val tracks = mutableListOf<TrackVariantInfo>()
        // Each MediaTrack becomes a TrackVariantInfo in receiver order and replaces the previous
        // list; the listener then gets auxiliary event 201 with no payload.
        remoteClient?.mediaStatus?.mediaInfo?.mediaTracks?.forEach { track ->
            tracks.add(track.toTrackVariantInfo())
        }
        availableTracks = tracks.toTypedArray()
        listener.onAuxiliaryEvent(201, null)
    }

    private fun buildMediaInfo(
        asset: CastAsset,
        metadata: MediaMetadata,
        trackList: List<MediaTrack>?
    ): MediaInfo {
        val castAssetWrapper = CastAssetWrapper(asset)
        // A new Moshi instance and adapter are built on every load, and the JSON string is parsed
        // again because setCustomData takes a JSONObject.
        val moshi = Moshi.Builder().build()
        val adapter = moshi.adapter(CastAssetWrapper::class.java)
        val jsonObj = JSONObject(adapter.toJson(castAssetWrapper))

        val mediaInfoBuilder = MediaInfo.Builder(asset.platformAsset.mediaID)
            .setCustomData(jsonObj)
            .setMetadata(metadata)

        if (trackList != null) {
            mediaInfoBuilder.setMediaTracks(trackList)
        }

        return mediaInfoBuilder.build()
    }

    private fun MediaTrack.toTrackVariantInfo(): TrackVariantInfo {
        // The numeric track id becomes a string, which activeTrackVariant and
        // setPreferredTrackVariant parse back with toLong; a null content type or language becomes
        // an empty string.
        val builder = TrackVariantInfo.Builder()
            .id(id.toString())
            .type(toTrackType(type))
            .mimeType(contentType ?: "")
            .languageCode(language ?: "")

        return builder.build()
    }

    private fun toTrackType(@MediaTrackType type: Int): TrackVariantInfo.Type {
        // Any type other than audio, video or text maps to UNKNOWN, so such tracks never appear in
        // queries for those three types.
        return when (type) {
            MediaTrack.TYPE_AUDIO -> TrackVariantInfo.Type.AUDIO
            MediaTrack.TYPE_VIDEO -> TrackVariantInfo.Type.VIDEO
            MediaTrack.TYPE_TEXT -> TrackVariantInfo.Type.TEXT
            else -> TrackVariantInfo.Type.UNKNOWN
        }
    }

    companion object {
        private const val DEFAULT_ERROR_CODE = 999

        /**
         * Codes for onRemoteMediaEvent: onStatusUpdated sends the player-state codes, and
         * PLAYBACK_COMPLETED when the position equals a positive duration.
         */
        const val PLAYER_PLAYING = 1
        const val PLAYER_PAUSED = 2
        const val PLAYBACK_COMPLETED = 3
        const val PLAYER_IDLE = 4
        const val BUFFER_STARTED = 5
        const val PLAYER_LOADING = 7
        const val PLAYER_UNKNOWN = 8
    }
}
