/*
 * Wraps a PlayerAdapter, created lazily by PlayerAdapterFactory, and turns caller commands and
 * adapter callbacks into events for a player state machine. Commands such as load, play, pause,
 * seek, stop and abort go through dispatchEvent, and so do adapter playback events and errors.
 * dispatchEvent runs the transition under a mutex in a coroutine on the main dispatcher, and it
 * tells the weakly held listeners whenever the playback, buffering or seeking state changes.
 * Auxiliary adapter events are passed on to listeners or auxiliary listeners, progress events
 * refresh the current time fields, and DRM key requests go to the optional drmDelegate. Optional
 * helpers hang off the same callbacks: a ThumbnailPreview, a VfpoMonitor that caps video bitrate,
 * and an app lifecycle callback that pauses playback on backgrounding until the adapter reports
 * disposal.
 */
package com.ixletor.vstb7.player.internal

import android.content.Context
import android.graphics.Bitmap
import android.widget.FrameLayout
import com.google.android.exoplayer2.C.TIME_UNSET
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil
import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.PlayerAdapter
import com.ixletor.vstb7.player.ad.AdComposedPlayer
import com.ixletor.vstb7.player.ad.AdEventListener
import com.ixletor.vstb7.player.ad.om.OpenMeasurementEventObserver
import com.ixletor.vstb7.player.drm.DRMDelegate
import com.ixletor.vstb7.player.drm.DRMKeyRequest
import com.ixletor.vstb7.player.event.Action
import com.ixletor.vstb7.player.event.StreamTimelineEvent
import com.ixletor.vstb7.player.event.StreamTimelineMetadata
import com.ixletor.vstb7.player.info.playback.MetadataInformation
import com.ixletor.vstb7.player.info.playback.NetworkInformation
import com.ixletor.vstb7.player.info.playback.StreamInformation
import com.ixletor.vstb7.player.internal.analytics.info.getMaxInstances
import com.ixletor.vstb7.player.internal.preview.ThumbnailPreview
import com.ixletor.vstb7.player.model.BufferingState
import com.ixletor.vstb7.player.model.CodecMimeType
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.player.model.PlaybackProperties
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.PlayerContext
import com.ixletor.vstb7.player.model.ResizeMode
import com.ixletor.vstb7.player.model.SeekingState
import com.ixletor.vstb7.player.model.TrackVariantInfo
import com.ixletor.vstb7.player.model.VideoSize
import com.ixletor.vstb7.player.preview.ThumbnailPreviewConfig
import com.ixletor.vstb7.player.text.CaptionSettingsSelector
import com.ixletor.vstb7.util.AppLifecycleEventCallback
import com.ixletor.vstb7.util.AppProcessLifecycleObserver
import com.ixletor.vstb7.util.State
import com.ixletor.vstb7.util.StateMachine
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Property initializers and init blocks run in source order, so the adapter, state machine, first
 * listener, initial state, thumbnail preview, lifecycle callback and VFPO monitor are set up in
 * that sequence.
 */
internal class CorePlayer(
    override val contentURL: String,
    mediaType: MediaType,
    contentId: String?,
    drmScheme: DRMScheme,
    downloadID: String = contentURL,
    appContext: Context,
    playerLogger: Logger,
    userAgent: String = "NexGenExoPlayer",
    override val playbackProperties: PlaybackProperties = PlaybackProperties(),
    thumbnailUrl: String? = null,
    thumbnailThreads: Int? = null,
    config: ThumbnailPreviewConfig? = null,
    listener: Player.Listener? = null
) : AdComposedPlayer, PlayerAdapter.Listener {

    private val logger = playerLogger

    /**
     * Listeners are held through weak references, so registering does not keep a listener alive.
     * Cleared references are skipped when notifying and are pruned on the next remove call.
     */
    private val listeners = mutableListOf<WeakReference<Player.Listener>>()
    private val auxiliaryListeners = mutableListOf<WeakReference<Player.AuxiliaryListener>>()

    /**
     * The SupervisorJob keeps a failure in one launched coroutine from cancelling the scope or the
     * other coroutines in it. Dispatchers.Main means every state transition and listener callback
     * launched here runs on the main thread, after the calling method has returned.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Serialises the read, transition and write of state inside dispatchEvent.
     */
    private val mutex = Mutex()

    /**
     * The logger is passed on only when it differs from the shared CoreLogger.logger; otherwise
     * the adapter gets null. The adapter receives this player as its listener, so adapter
     * callbacks arrive in onEvent, onError, onAuxiliaryEvent and the related overrides.
     */
    override val playerAdapter: PlayerAdapter by lazy {
        PlayerAdapterFactory().createPlayerAdapter(
            contentURL = contentURL,
            mediaType = mediaType,
            contentSegmentURL = contentId,
            drmScheme = drmScheme,
            downloadID = downloadID,
            appContext = appContext,
            userAgent = userAgent,
            playbackProperties = playbackProperties,
            listener = this,
            logger = logger.takeIf { logger != CoreLogger.logger },
        )
    }

    override val playerContext: PlayerContext
        get() = PlayerContext.MAIN

    /**
     * Reading playerAdapter here forces the lazy adapter to be created during construction. The
     * context holds the same listeners list object, so listeners added later are visible to the
     * state machine as well.
     */
    private val stateMachine: StateMachine<PlayerStateMachineContext, PlayerState, PlayerEvent> =
        createPlayerStateMachine(
            PlayerStateMachineContext(
                playerAdapter,
                listeners,
                playerLogger,
                playbackProperties
            )
        )

    init {
        listener?.let(::addListener)
    }

    /**
     * The starting state comes from a transition out of State.STATE_EMPTY. Every later transition
     * replaces it inside dispatchEvent.
     */
    private var state: State<*> = synchronized(this) {
        stateMachine.transition(State.STATE_EMPTY, "")
    }

    override var adEventListener: AdEventListener? = null

    override var omEventObserver: OpenMeasurementEventObserver? = null

    override var drmDelegate: DRMDelegate? = null

    private var thumbnailPreview: ThumbnailPreview? = null

    /**
     * These four values stay TIME_UNSET until the first render progress event updates them.
     */
    override var currentTimeInWindowMs: Long = TIME_UNSET

    override var currentEpochTimeMs: Long = TIME_UNSET

    override var currentWindowDurationMs: Long = TIME_UNSET

    override var currentOffsetFromLiveEdgeMs: Long = TIME_UNSET

    init {
        logger.trace { "currentState= $state" }
        thumbnailUrl?.let {
            thumbnailPreview = createThumbnailPreview(
                thumbnailUrl = it,
                threads = thumbnailThreads ?: Runtime.getRuntime().availableProcessors(),
                config = config
            )
        }
    }

    /**
     * Backgrounding the app sends a Pause event. Foregrounding only logs, so playback is not
     * resumed automatically.
     */
    private val appLifecycleCallback: AppLifecycleEventCallback = object : AppLifecycleEventCallback {
            override fun onAppBackground() {
                logger.trace { "onAppBackground" }
                pause()
            }

            override fun onAppForeground() {
                logger.trace { "onAppForeground" }
            }
        }

    init {
        AppProcessLifecycleObserver.registerAppLifecycleEventCallback(appLifecycleCallback)
    }

    private var vfpoMonitor: VfpoMonitor? = null

    init {
        if (playbackProperties.monitorVFPO) {
            vfpoMonitor = VfpoMonitor(this)
        }
    }

    /**
     * Like the other user commands, this only queues an event, and the state change happens later
     * on the main dispatcher.
     */
    override fun abort(error: Error) {
        dispatchEvent(PlayerEvent.UserEvent.Abort(error))
    }

    override fun activeTrackVariant(type: TrackVariantInfo.Type): TrackVariantInfo {
        return playerAdapter.activeTrackVariant(type)
    }

    override fun addAuxiliaryListener(listener: Player.AuxiliaryListener) {
        auxiliaryListeners.add(WeakReference(listener))
    }

    override fun addListener(listener: Player.Listener) {
        listeners.add(WeakReference(listener))
    }

    override fun availableTrackVariants(type: TrackVariantInfo.Type): Array<TrackVariantInfo> {
        return playerAdapter.availableTrackVariants(type)
    }

    override val adPlayerViews: List<FrameLayout>
        get() = playerAdapter.adPlayerViews

    override var audioVolume: Float
        get() = playerAdapter.audioVolume
        set(value) {
            playerAdapter.audioVolume = value
        }

    /**
     * Takes the first active value of the BUFFERING region of the current state. A missing region
     * makes requireNotNull throw IllegalArgumentException with the message shown.
     */
    override val bufferingState: BufferingState
        get() = requireNotNull(
            state.valueMap[PlayerState.BUFFERING],
        ) { "bufferingState cannot be null" }.run {
            activeValues()[0]
        } as BufferingState

    override val captionSettingsSelector: CaptionSettingsSelector
        get() = playerAdapter.captionSettingSelector

    /**
     * Delegates to getMaxInstances, which can throw MediaCodecUtil.DecoderQueryException when the
     * codec list cannot be queried.
     */
    @Throws(MediaCodecUtil.DecoderQueryException::class)
    override fun getMaxSupportedSecuredDecoderInstances(
        mimeType: CodecMimeType,
        tunnelingMode: Boolean
    ): Int {
        return getMaxInstances(mimeType, tunnelingMode)
    }

    override val playbackState: PlaybackState
        get() = requireNotNull(
            state.valueMap[PlayerState.PLAYBACK],
        ) { "playbackState cannot be null" }.run {
            activeValues()[0]
        } as PlaybackState

    override val seekingState: SeekingState
        get() = requireNotNull(
            state.valueMap[PlayerState.SEEKING],
        ) { "seekingState cannot be null" }.run {
            activeValues()[0]
        } as SeekingState

    override var playbackRateFactor: Float
        get() = playerAdapter.playbackRate
        set(value) {
            playerAdapter.playbackRate = value
        }

    override val playerView: FrameLayout?
        get() = playerAdapter.playerView

    override val rawPlayer: Any?
        get() = playerAdapter.rawPlayer

    override var resizeMode: ResizeMode
        get() = playerAdapter.resizeMode
        set(value) {
            playerAdapter.resizeMode = value
        }

    /**
     * Does nothing, and never calls the handler, when no thumbnail URL was given at construction.
     */
    override fun getThumbnail(position: Long, thumbnailHandler: (Bitmap) -> Unit) {
        thumbnailPreview?.getThumbnail(position, thumbnailHandler)
    }

    override val isLive: Boolean
        get() = playerAdapter.isLive

    override val isPlayingAd: Boolean
        get() = playerAdapter.isPlayingAd

    override fun load() {
        dispatchEvent(PlayerEvent.UserEvent.Load)
    }

    /**
     * Each auxiliary event is handled in its own coroutine on the main dispatcher, so listener
     * callbacks run on the main thread whatever thread the adapter calls from.
     */
    override fun onAuxiliaryEvent(eventType: Int, data: Any?) {
        scope.launch {
            when (eventType) {
                PlayerAdapter.EV_AUX_TRACK_AVAILABILITY_CHANGED -> {
                    notifyListeners { trackInfo ->
                        trackInfo.onTrackAvailabilityChanged()
                    }
                }

                PlayerAdapter.EV_AUX_VIDEO_SIZE_CHANGED -> {
                    // A missing or mistyped payload falls back to a default VideoSize instead of
                    // failing.
                    notifyListeners { videoProperties ->
                        val videoSize = data as? VideoSize ?: VideoSize()
                        videoProperties.onVideoSizeChanged(videoSize)
                    }
                }

                PlayerAdapter.EV_AUX_TRACK_SELECTION_CHANGED -> {
                    // Each listener gets three callbacks, for the video, audio and text variants
                    // in that order, and the adapter is queried again for each listener.
                    notifyListeners { variantInfo ->
                        variantInfo.onActiveTrackVariantChanged(
                            playerAdapter.activeTrackVariant(TrackVariantInfo.Type.VIDEO)
                        )
                        variantInfo.onActiveTrackVariantChanged(
                            playerAdapter.activeTrackVariant(TrackVariantInfo.Type.AUDIO)
                        )
                        variantInfo.onActiveTrackVariantChanged(
                            playerAdapter.activeTrackVariant(TrackVariantInfo.Type.TEXT)
                        )
                    }
                }

                PlayerAdapter.EV_AUX_NETWORK_INFO_CHANGED -> {
                    auxiliaryListeners.forEach {
                        val listener = it.get() ?: return@forEach
                        val networkInformation = data as? NetworkInformation ?: NetworkInformation()
                        listener.onNetworkInfoChanged(networkInformation)
                    }
                }

                // The stream information is resolved once, outside the loop, and after the
                // listeners it is also passed to the VFPO monitor, when one exists.
                PlayerAdapter.EV_AUX_STREAM_INFO_CHANGED -> {
                    val streamInformation = data as? StreamInformation ?: StreamInformation()
                    auxiliaryListeners.forEach {
                        val listener = it.get()
                        listener?.onStreamInfoChanged(streamInformation)
                    }
                    vfpoMonitor?.onStreamInfo(streamInformation)
                }

                PlayerAdapter.EV_AUX_METADATA_INFO_CHANGED -> {
                    auxiliaryListeners.forEach {
                        val listener = it.get() ?: return@forEach
                        // For this event the data must be a MetadataInformation. A failed cast
                        // throws inside the launched coroutine.
                        listener.onMetadataInfoChanged(data as MetadataInformation)
                    }
                }

                PlayerAdapter.EV_AUX_AUDIO_VOLUME_CHANGED -> {
                    // For this event the payload has to be a Float, because the cast is not
                    // checked.
                    notifyListeners { volume ->
                        volume.onAudioVolumeChanged(data as Float)
                    }
                }
            }
        }
    }

    override fun onError(error: Error) {
        dispatchEvent(PlayerEvent.PlaybackEvent.PlaybackError(error))
    }

    override fun onEvent(
        eventType: Int,
        currentTimeMs: Long,
        durationMs: Long,
        epochTimeMs: Long,
        sArg1: String,
        sArg2: String
    ) {
        logger.trace { "Event Type: $eventType" }
        // Adapter event codes that are not listed below are only traced and otherwise ignored.
        when (eventType) {
            PlayerAdapter.EV_PLAYBACK_IDLE -> {
                dispatchEvent(PlayerEvent.PlaybackEvent.Stopped)
            }

            PlayerAdapter.EV_PLAYBACK_READY -> {
                // The video variants are loaded before the Ready event is queued, because VFPO
                // checks are skipped until this has run.
                vfpoMonitor?.loadVideoVariants()
                dispatchEvent(PlayerEvent.PlaybackEvent.Ready)
            }

            PlayerAdapter.EV_PLAYBACK_RENDER_START -> {
                dispatchEvent(PlayerEvent.PlaybackEvent.RenderStarted)
            }

            PlayerAdapter.EV_PLAYBACK_RENDER_PROGRESS -> {
                dispatchEvent(
                    PlayerEvent.PlaybackEvent.PlaybackProgress(
                        currentTimeMs,
                        durationMs
                    )
                )
                // Example: for a live stream at position 45000 ms in a 60000 ms window, the offset
                // from the live edge is 60000 - 45000 = 15000 ms. For a stream that is not live,
                // the offset is 0.
                scope.launch {
                    notifyListeners {
                        currentTimeInWindowMs = currentTimeMs
                        currentWindowDurationMs = durationMs
                        currentEpochTimeMs = epochTimeMs
                        currentOffsetFromLiveEdgeMs = if (isLive) currentWindowDurationMs - currentTimeInWindowMs else 0L
                        it.onProgressUpdate(currentTimeMs, durationMs)
                    }
                }
            }

            PlayerAdapter.EV_PLAYBACK_RENDER_ENDED -> {
                dispatchEvent(PlayerEvent.PlaybackEvent.Ended)
            }

            PlayerAdapter.EV_PLAYBACK_BUFFERING_START -> {
                dispatchEvent(PlayerEvent.PlaybackEvent.BufferingStarted)
            }

            PlayerAdapter.EV_PLAYBACK_BUFFERING_END -> {
                dispatchEvent(PlayerEvent.PlaybackEvent.BufferingEnded)
            }

            PlayerAdapter.EV_PLAYBACK_SEEK_START -> {
                dispatchEvent(PlayerEvent.PlaybackEvent.SeekStarted)
            }

            PlayerAdapter.EV_PLAYBACK_SEEK_END -> {
                dispatchEvent(PlayerEvent.PlaybackEvent.SeekEnded)
            }

            PlayerAdapter.EV_PLAYBACK_DISPOSED -> {
                dispatchEvent(PlayerEvent.PlaybackEvent.Disposed)

                // After the Disposed event, backgrounding the app no longer pauses playback,
                // because the callback is unregistered here.
                AppProcessLifecycleObserver.unregisterAppLifecycleEventCallback(appLifecycleCallback)
            }
        }
    }

    /**
     * With a delegate, the delegate's answer is routed through onDrmKeyResponse. Without one, the
     * callback completes at once with an empty byte array and no error.
     */
    override fun onKeyResponseRequired(
        assetURL: String,
        request: DRMKeyRequest,
        callback: Callback<ByteArray, Error>
    ) {
        drmDelegate?.also {
            it.onKeyResponseRequired(contentURL, request) { responseByteArray, drmError ->
                onDrmKeyResponse(callback, responseByteArray, drmError)
            }
        } ?: run {
            callback.complete(ByteArray(0), null)
        }
    }

    override fun onPlayerViewAvailable(playerView: FrameLayout) {
        notifyListeners {
            it.onPlayerViewAvailable(playerView)
        }
    }

    override fun pause() {
        dispatchEvent(PlayerEvent.UserEvent.Pause)
    }

    override fun play() {
        dispatchEvent(PlayerEvent.UserEvent.Play)
    }

    /**
     * Removes every entry that refers to the given listener, duplicates included, and also every
     * entry whose referent has been cleared. The matches are collected first so the list is not
     * changed while it is being iterated.
     */
    override fun removeAuxiliaryListener(listener: Player.AuxiliaryListener) {
        val listeners = mutableListOf<WeakReference<Player.AuxiliaryListener>>()
        for (auxiliaryListener in auxiliaryListeners) {
            if (auxiliaryListener.get() == null || auxiliaryListener.get() == listener) {
                listeners.add(auxiliaryListener)
            }
        }
        auxiliaryListeners.removeAll(listeners)
    }

    /**
     * Follows the same rule as removeAuxiliaryListener: all matching entries and all cleared weak
     * references are dropped.
     */
    override fun removeListener(listener: Player.Listener) {
        val listeners = mutableListOf<WeakReference<Player.Listener>>()
        for (currentListener in this.listeners) {
            if (currentListener.get() == null || currentListener.get() == listener) {
                listeners.add(currentListener)
            }
        }
        this.listeners.removeAll(listeners)
    }
    override fun seek(positionMs: Long) {
        dispatchEvent(PlayerEvent.UserEvent.Seek(positionMs))
    }

    override fun seekToLiveEdge() {
        dispatchEvent(PlayerEvent.UserEvent.SeekToLiveEdge)
    }

    /**
     * Stream timeline events go straight to the listeners on the calling thread. They do not pass
     * through the state machine.
     */
    override fun send(
        streamTimelineEvent: StreamTimelineEvent,
        suggestedAction: Action,
        metadata: StreamTimelineMetadata?,
    ) {
        notifyListeners {
            it.onEventReceived(streamTimelineEvent, suggestedAction, metadata)
        }
    }

    override fun setPreferredBitrateThresholds(maxBitrateThreshold: Int, minBitrateThreshold: Int) {
        playerAdapter.setPreferredBitrateThresholds(maxBitrateThreshold, minBitrateThreshold)
    }

    override fun setPreferredPeakBitrateThreshold(type: TrackVariantInfo.Type, threshold: Int) {
        playerAdapter.setPreferredPeakBitrateThreshold(type, threshold)
    }

    override fun setPreferredTrackVariant(type: TrackVariantInfo.Type, variantInfo: TrackVariantInfo) {
        playerAdapter.setPreferredTrackVariant(type, variantInfo)
    }

    /**
     * The Stop event is only queued, but the thumbnail cache is cleared at once.
     */
    override fun stop() {
        dispatchEvent(PlayerEvent.UserEvent.Stop)
        thumbnailPreview?.clearCacheValues()
    }

    /**
     * A successful response with null bytes becomes an empty array. When the error code is
     * anything other than 517 or 518, check throws IllegalStateException before the callback is
     * completed.
     */
    private fun onDrmKeyResponse(
        callback: Callback<ByteArray, Error>,
        responseByteArray: ByteArray?,
        drmError: Error?
    ) {
        if (drmError == null) {
            callback.complete(responseByteArray ?: ByteArray(0), null)
        } else {
            // only DRM fetch failure (517) or timeout (518) errors are passed through
            check(drmError.componentErrorCode == 517 || drmError.componentErrorCode == 518) {
                "One of LOAD_DRM_FETCH_FAILED (or) LOAD_DRM_FETCH_TIMEOUT is allowed"
            }
            callback.complete(ByteArray(0), drmError)
        }
    }

    /**
     * Events are typed as Any because both user and playback events go through here. The previous
     * state is captured before the lock, and listeners hear about the new state only when it is
     * not equal to the old one. Repeating an event that leaves the state unchanged therefore
     * produces no onStateChange call.
     */
    private fun dispatchEvent(event: Any) {
        logger.trace { "Event: $event" }
        scope.launch {
            val oldState = state
            val updatedState: State<*> = mutex.withLock {
                state = stateMachine.transition(state, event)
                state
            }
            updatedState.takeIf { it != oldState }
                ?.let {
                    val oldPlayerState = PlayerStateInfo.from(oldState)
                    val newPlayerState = PlayerStateInfo.from(it)
                    logger.trace { "State changed from: $oldPlayerState to $newPlayerState" }
                    notifyListeners { listener ->
                        listener.onStateChange(
                            newPlayerState.playbackState,
                            newPlayerState.bufferingState,
                            newPlayerState.seekingState
                        )
                    }
                }
        }
    }

    /**
     * Iterates over a snapshot array so that a listener which adds or removes listeners during its
     * callback does not disturb the loop. Cleared references are skipped.
     */
    private fun notifyListeners(listenerConsumer: (Player.Listener) -> Unit) {
        listeners.toTypedArray().forEach {
            it.get()?.also(listenerConsumer)
        }
    }

    /**
     * Called from the init block, while currentWindowDurationMs still holds its initial value. The
     * configuration values are applied only when a config is supplied; otherwise the builder's own
     * values stay in place.
     */
    private fun createThumbnailPreview(
        thumbnailUrl: String,
        threads: Int,
        config: ThumbnailPreviewConfig?
    ): ThumbnailPreview {
        val builder = ThumbnailPreview.Builder(
            spriteURL = thumbnailUrl,
            duration = currentWindowDurationMs,
            maxConcurrentThumbnailDownloads = threads
        )
        config?.apply {
            builder.noOfColumns(noOfColumns)
        }
        config?.apply {
            builder.noOfRows(noOfRows)
        }
        config?.apply {
            builder.thumbnailHeight(thumbnailHeight)
        }
        config?.apply {
            builder.thumbnailWidth(thumbnailWidth)
        }
        config?.apply {
            builder.keyframeDuration(keyframeDurationMs)
        }
        return builder.build()
    }

    /**
     * The monitor is created only when playbackProperties.monitorVFPO is set. It reads variants
     * and the monitoring range through the Player interface and caps the bitrate through the
     * player's adapter.
     */
    class VfpoMonitor(
        private val player: Player
    ) {

        /**
         * Once it is set, it is never cleared, so the cap is applied at most once per monitor.
         */
        private var bitrateCapped = false
        private lateinit var videoVariants: List<TrackVariantInfo>

        /**
         * Nothing happens until loadVideoVariants has run, which is triggered by the Ready
         * event. Negative values are logged, and -1 is never acted on.
         */
        fun onStreamInfo(streamInfo: StreamInformation) {
            val vfpo = streamInfo.videoFrameProcessingOffsetAverage
            if(vfpo < 0){
                CoreLogger.logger.info { "VFPO Monitor: VFPO value $vfpo" }
            }
            if (isVfpoMonitoringEligible(vfpo)) {

                val monitoringRange = player.playbackProperties.vfpoMonitoringRange

                // Example: with variant bitrates sorted as 800000, 1500000, 3000000 and 6000000, a
                // lower bound of 10 and a VFPO of 8, the max threshold becomes 3000000, the second
                // highest, and the min becomes 800000. The top variant is then excluded.
                if (!bitrateCapped) {

                    // cap the bitrate once the VFPO drops to the lower bound of the monitoring range
                    if (vfpo <= monitoringRange.first) {
                        player.playerAdapter.setPreferredBitrateThresholds(
                            videoVariants[videoVariants.lastIndex - 1].bitRate,
                            videoVariants.first().bitRate
                        )
                        bitrateCapped = true
                        CoreLogger.logger.info { "Video Variant Caped Due to Low VFPO, max bitrate: ${videoVariants[videoVariants.lastIndex - 1].bitRate}" }
                    }
                }
            }
        }

        /**
         * At least two variants are required, because the cap reads the element at lastIndex - 1,
         * and that index would be invalid for a list with one entry.
         */
        private fun isVfpoMonitoringEligible(vfpo: Long): Boolean {
            return when {
                ::videoVariants.isInitialized && videoVariants.size >= 2 && vfpo != -1L -> true
                else -> false
            }
        }

        /**
         * Sorting ascending by bitrate puts the lowest variant first and the highest last, which
         * is the order the cap logic indexes into.
         */
        fun loadVideoVariants() {
            videoVariants =
                player.availableTrackVariants(TrackVariantInfo.Type.VIDEO).sortedWith(BitrateComparator())
        }

        private class BitrateComparator : Comparator<TrackVariantInfo> {
            override fun compare(a: TrackVariantInfo, b: TrackVariantInfo): Int {
                return compareValues(a.bitRate, b.bitRate)
            }
        }
    }

    /**
     * Holds the active value of each of the three state regions. Its data class equality and
     * toString serve comparison and logging.
     */
    data class PlayerStateInfo(
        val playbackState: PlaybackState,
        val bufferingState: BufferingState,
        val seekingState: SeekingState
    ) {
        companion object {
            /**
             * Unlike the property getters, a missing region here throws IllegalArgumentException
             * without a custom message.
             */
            fun from(state: State<*>): PlayerStateInfo {
                val playbackState = requireNotNull(
                    state.valueMap[PlayerState.PLAYBACK],
                ).run { activeValues()[0] } as PlaybackState
                val bufferingState= requireNotNull(
                    state.valueMap[PlayerState.BUFFERING],
                ).run { activeValues()[0] } as BufferingState
                val seekingState = requireNotNull(
                    state.valueMap[PlayerState.SEEKING],
                ).run { activeValues()[0] } as SeekingState
                return PlayerStateInfo(playbackState, bufferingState, seekingState)
            }
        }

        override fun toString(): String {
            // The leading newline puts the three values on a new line when this is logged in a
            // state-change trace.
            return "\nplayback: $playbackState, buffering: $bufferingState, seeking: $seekingState"
        }
    }
}
