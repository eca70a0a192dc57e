/*
 * Exposes a Cast session as an ad-aware player. Commands such as play, seek and track selection go
 * straight to a CastPlayerAdapter. The adapter's numeric callbacks come back through a private
 * listener object, which turns them into a stored PlayerStateInfo, progress values and listener
 * notifications. Ad breaks arrive separately through handleReceiverMessagesForPlayback, which
 * accumulates them in adBreaks and vodSessionAdsDuration and forwards per-ad events to
 * adEventListener. Those breaks then convert between stream time, which includes ads, and content
 * time, which does not: progress and current position subtract ad time, and seek adds it back.
 */
package com.ixletor.vstb7.cast

import android.graphics.Bitmap
import android.widget.FrameLayout
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.framework.CastSession
import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.cast.internal.CastPlayerAdapter
import com.ixletor.vstb7.cast.model.CastAsset
import com.ixletor.vstb7.cast.model.MessageName
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.PlayerAdapter
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdComposedPlayer
import com.ixletor.vstb7.player.ad.AdContentTimePosition
import com.ixletor.vstb7.player.ad.AdEventListener
import com.ixletor.vstb7.player.ad.AdInfo
import com.ixletor.vstb7.player.ad.AdProgressInfo
import com.ixletor.vstb7.player.ad.om.OpenMeasurementEventObserver
import com.ixletor.vstb7.player.drm.DRMDelegate
import com.ixletor.vstb7.player.drm.DRMKeyRequest
import com.ixletor.vstb7.player.event.Action
import com.ixletor.vstb7.player.event.StreamTimelineEvent
import com.ixletor.vstb7.player.event.StreamTimelineMetadata
import com.ixletor.vstb7.player.model.BufferingState
import com.ixletor.vstb7.player.model.PlaybackProperties
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.PlayerContext
import com.ixletor.vstb7.player.model.ResizeMode
import com.ixletor.vstb7.player.model.SeekingState
import com.ixletor.vstb7.player.model.TIME_UNSET
import com.ixletor.vstb7.player.model.TrackVariantInfo
import com.ixletor.vstb7.player.text.CaptionSettingsSelector
import java.lang.ref.WeakReference

class CastPlayer(
    private val currentCastSession: CastSession,
    private val logger: Logger
) : AdComposedPlayer {
    /**
     * Starts as IDLE with buffering and seeking inactive and is replaced only by setPlayerState,
     * so it holds the last state mapped from an adapter event.
     */
    private var currentState = PlayerStateInfo(PlaybackState.IDLE, BufferingState.INACTIVE, SeekingState.INACTIVE)

    /**
     * Receives the adapter's callbacks. It must be initialized before castPlayerAdapter below,
     * because property initializers run in declaration order and the adapter is constructed with
     * this object.
     */
    private val playerAdapterListener = object : CastPlayerAdapter.RemoteMediaEventListener {
        // Player views and DRM key requests get no handling here; reaching either callback throws
        // instead of returning.
        override fun onPlayerViewAvailable(playerView: FrameLayout) {
            throw IllegalStateException("Should not be called")
        }

        override fun onKeyResponseRequired(
            assetURL: String,
            request: DRMKeyRequest,
            callback: Callback<ByteArray, Error>
        ) {
            throw IllegalStateException("Should not be called")
        }

        override fun onRemoteMediaEvent(
            event: Int,
            lArg1: Long,
            lArg2: Long,
            lArg3: Long,
            sArg1: String,
            sArg2: String
        ) {
            logger.trace { "Remote event: $event" }
            // Maps remote media event codes to local player states
            when (event) {
                // PLAYBACK_COMPLETED reports the end of the stream to listeners after going IDLE,
                // while PLAYER_IDLE goes IDLE without it. Unknown codes are ignored.
                CastPlayerAdapter.PLAYER_PLAYING, 6 ->
                    setPlayerState(PlaybackState.STARTED, BufferingState.INACTIVE, SeekingState.INACTIVE)
                CastPlayerAdapter.PLAYER_PAUSED ->
                    setPlayerState(PlaybackState.PAUSED, BufferingState.INACTIVE, SeekingState.INACTIVE)
                CastPlayerAdapter.PLAYBACK_COMPLETED -> {
                    setPlayerState(PlaybackState.IDLE, BufferingState.INACTIVE, SeekingState.INACTIVE)
                    forEachListener { onStreamEnded() }
                }
                CastPlayerAdapter.PLAYER_IDLE ->
                    setPlayerState(PlaybackState.IDLE, BufferingState.INACTIVE, SeekingState.INACTIVE)
                CastPlayerAdapter.BUFFER_STARTED ->
                    setPlayerState(PlaybackState.STARTED, BufferingState.ACTIVE, SeekingState.INACTIVE)
                CastPlayerAdapter.PLAYER_LOADING ->
                    setPlayerState(PlaybackState.LOADING, BufferingState.INACTIVE, SeekingState.INACTIVE)
                else -> {
                }
            }
        }

        override fun onEvent(event: Int, lArg1: Long, lArg2: Long, lArg3: Long, sArg1: String, sArg2: String) {
            logger.trace { "Event type: $event" }
            // Maps player event codes to local player states; 104 carries progress values
            when (event) {
                101, 110 ->
                    setPlayerState(PlaybackState.IDLE, BufferingState.INACTIVE, SeekingState.INACTIVE)
                102 ->
                    setPlayerState(PlaybackState.LOADED, BufferingState.INACTIVE, SeekingState.INACTIVE)
                103, 107,
                109 ->
                    setPlayerState(PlaybackState.STARTED, BufferingState.INACTIVE, SeekingState.INACTIVE)
                105 ->
                    setPlayerState(PlaybackState.STOPPING, BufferingState.INACTIVE, SeekingState.INACTIVE)
                106 ->
                    setPlayerState(PlaybackState.STARTED, BufferingState.ACTIVE, SeekingState.INACTIVE)
                // The position, duration and epoch fields are updated whether or not a listener is
                // registered.
                104 -> {
                    timeInWindowMs = lArg1
                    windowDurationMs = lArg2
                    epochTimeMs = lArg3
                    // The ad offset is recomputed inside the loop for each listener. Example:
                    // lArg1 = 32000 with breaks at 10000 and 30000, each 5000 ms long, gives an
                    // offset of 5000 + 2000 = 7000, so listeners get 25000. A window of 120000
                    // with 10000 ms of ads in total is reported as 110000. A negative adjusted
                    // time is clamped to 0.
                    forEachListener {
                        val totalOffset: Long = advertBreakDurationsPriorTo(lArg1, adBreaks)
                        val offsetAdjustedTime = timeInWindowMs - totalOffset
                        onProgressUpdate(if (offsetAdjustedTime < 0) 0 else offsetAdjustedTime,
                                         windowDurationMs - vodSessionAdsDuration)
                    }
                }
                108 ->
                    setPlayerState(PlaybackState.STARTED, BufferingState.INACTIVE, SeekingState.ACTIVE)
                else -> {
                }
            }
        }

        override fun onAuxiliaryEvent(event: Int, params: Any?) {
            // Track events, numbered as CorePlayer's: 201 tracks listed, 204 a track set.
            when (event) {
                201 -> forEachListener { onTrackAvailabilityChanged() }
                // Code 204 needs params to be a TrackVariantInfo; a null or any other value fails
                // the cast.
                204 -> forEachListener { onActiveTrackVariantChanged(params as TrackVariantInfo) }
            }
        }

        // Adapter errors go through abort, so the adapter is disposed before listeners receive
        // onError.
        override fun onError(error: Error) {
            abort(error)
        }
    }
    /**
     * Created once per CastPlayer from the session, the listener above and the logger. The view,
     * track, rate and volume members all read from this one instance.
     */
    private var castPlayerAdapter: CastPlayerAdapter = CastPlayerAdapter(currentCastSession, playerAdapterListener, logger)
    override val playerAdapter: PlayerAdapter
        get() = castPlayerAdapter

    override val playerView: FrameLayout?
        get() = castPlayerAdapter.playerView

    override val rawPlayer: Any?
        get() = castPlayerAdapter.rawPlayer

    override val adPlayerViews: List<FrameLayout>
        get() = castPlayerAdapter.adPlayerViews

    /**
     * Decides whether ad-time adjustments apply in currentWindowDurationMs, currentTimeInWindowMs
     * and seek.
     */
    override val isLive: Boolean
        get() = castPlayerAdapter.isLive

    override val cuePoints: List<Long>
        get() = emptyList()

    override val contentURL: String
        get() = castPlayerAdapter.contentURL

    override val bufferingState: BufferingState
        get() = currentState.bufferingState

    /**
     * For VOD the duration excludes all ad break time once known; live, or VOD before the first
     * progress event, reports the raw window duration.
     */
    override val currentWindowDurationMs: Long
        get() = if (!isLive && windowDurationMs >= 0) windowDurationMs - vodSessionAdsDuration else windowDurationMs

    override val captionSettingsSelector: CaptionSettingsSelector
        get() = castPlayerAdapter.captionSettingSelector

    override var resizeMode: ResizeMode = ResizeMode.FIT

    /**
     * Filled only by AD_BREAKS messages, in arrival order and unsorted. New lists are appended, so
     * a repeated list is held twice. seek sorts its own copy, and the sum in
     * advertBreakDurationsPriorTo does not depend on order.
     */
    val adBreaks: MutableList<AdInfo> = mutableListOf()

    override var omEventObserver: OpenMeasurementEventObserver? = null

    override var drmDelegate: DRMDelegate? = null

    /**
     * For VOD, subtracts the ad time before the playhead and clamps at 0; live returns the raw
     * position. Example: with breaks at 10000 and 30000, each 5000 ms, playhead 31000 gives 31000
     * - (5000 + 1000) = 25000, and 33000 gives 33000 - 8000 = 25000 too, so content time stands
     * still while an ad plays.
     */
    override val currentTimeInWindowMs: Long
        get() = if (isLive) timeInWindowMs else (timeInWindowMs - advertBreakDurationsPriorTo(timeInWindowMs, adBreaks)).let {
            when {
                it < 0 -> 0
                else -> it
            }
        }

    override val currentOffsetFromLiveEdgeMs: Long
        get() = offsetFromLiveEdgeMs

    override val currentEpochTimeMs: Long
        get() = epochTimeMs

    override var playbackRateFactor: Float
        get() = castPlayerAdapter.playbackRate
        set(value) {
            castPlayerAdapter.playbackRate = value
        }

    override var adEventListener: AdEventListener? = null

    /**
     * Weak references let listeners be collected without being removed. Cleared entries are
     * skipped by forEachListener and purged by removeListener. Adding the same listener twice
     * holds it twice, so it is notified twice.
     */
    private val listeners = mutableListOf<WeakReference<Player.Listener>>()

    private val auxiliaryListeners = mutableListOf<WeakReference<Player.AuxiliaryListener>>()

    /**
     * TIME_UNSET until the first progress event (104) arrives. The same applies to the next three
     * fields.
     */
    private var timeInWindowMs = TIME_UNSET

    private var windowDurationMs = TIME_UNSET

    private var epochTimeMs = TIME_UNSET

    private var offsetFromLiveEdgeMs = TIME_UNSET

    /**
     * Sum of durationMs over every received ad break, each truncated with toLong. It only grows
     * and is subtracted from the window duration in progress updates and, for VOD, in
     * currentWindowDurationMs.
     */
    private var vodSessionAdsDuration = 0L

    override val playbackProperties: PlaybackProperties
        get() = PlaybackProperties()

    override val playbackState: PlaybackState
        get() = currentState.playbackState

    override val seekingState: SeekingState
        get() = currentState.seekingState

    override var audioVolume: Float
        get() = castPlayerAdapter.audioVolume
        set(value) {
            castPlayerAdapter.audioVolume = value
        }

    override val playerContext: PlayerContext
        get() = castPlayerAdapter.playerContext

    override fun addListener(listener: Player.Listener) {
        listeners.add(WeakReference(listener))
    }

    /**
     * Collects matches first and removes them afterwards, so the list is not modified while it is
     * iterated. Every entry for this listener is dropped, along with any entry whose referent has
     * been collected.
     */
    override fun removeListener(listener: Player.Listener) {
        val weakReferences = mutableListOf<WeakReference<Player.Listener>>()
        this.listeners.forEach {
            if (it.get() == null || it.get() == listener) {
                weakReferences.add(it)
            }
        }

        this.listeners.removeAll(weakReferences)
    }

    override fun addAuxiliaryListener(listener: Player.AuxiliaryListener) {
        auxiliaryListeners.add(WeakReference(listener))
    }

    /**
     * Same matching and purging of collected entries as removeListener, applied to the auxiliary
     * list.
     */
    override fun removeAuxiliaryListener(listener: Player.AuxiliaryListener) {
        val weakReferences = mutableListOf<WeakReference<Player.AuxiliaryListener>>()
        this.auxiliaryListeners.forEach {
            if (it.get() == null || it.get() == listener) {
                weakReferences.add(it)
            }
        }

        this.auxiliaryListeners.removeAll(weakReferences)
    }

    /**
     * Disposes the adapter first, then tells each live listener about the error. currentState is
     * left unchanged.
     */
    override fun abort(error: Error) {
        castPlayerAdapter.dispose()
        forEachListener {
            onError(error)
        }
    }

    override fun availableTrackVariants(type: TrackVariantInfo.Type): Array<TrackVariantInfo> {
        return castPlayerAdapter.availableTrackVariants(type)
    }

    override fun setPreferredBitrateThresholds(maxBitrate: Int, minBitrate: Int) {
        castPlayerAdapter.setPreferredBitrateThresholds(maxBitrate, minBitrate)
    }

    override fun activeTrackVariant(type: TrackVariantInfo.Type): TrackVariantInfo {
        return castPlayerAdapter.activeTrackVariant(type)
    }

    override fun setPreferredPeakBitrateThreshold(type: TrackVariantInfo.Type, peakBitrate: Int) {
        castPlayerAdapter.setPreferredPeakBitrateThreshold(type, peakBitrate)
    }

    override fun setPreferredTrackVariant(type: TrackVariantInfo.Type, variantInfo: TrackVariantInfo) {
        castPlayerAdapter.setPreferredTrackVariant(type, variantInfo)
    }

    /**
     * Unlike abort, disposes the adapter without notifying any listener.
     */
    fun dispose() {
        castPlayerAdapter.dispose()
    }

    override fun stop() {
        castPlayerAdapter.stop()
    }

    override fun pause() {
        castPlayerAdapter.pause()
    }

    override fun play() {
        castPlayerAdapter.play()
    }

    /**
     * Worked example: target 20000 with breaks at 22000 (3000 ms) and 10000 (5000 ms). Sorted, the
     * first break moves the target to 25000, which now lies past 22000, so the result is 28000.
     * Unsorted, 22000 would be checked against 20000 and skipped, giving 25000. Sorting lets each
     * shifted target pick up later breaks.
     */
    override fun seek(seekPoint: Long) {
        // For VOD, each ad break starting before the target, in stream time, moves the target past
        // it, turning a content-time seek point into stream time. Live seek points pass through unchanged.
        castPlayerAdapter.seek(if (!isLive) adBreaks.sortedBy { it.adStartTimeOffsetMs }.fold(seekPoint) { target, ad ->
                if (ad.adStartTimeOffsetMs < target) target + ad.durationMs.toLong() else target } else seekPoint)
    }

    override fun seekToLiveEdge() {
        castPlayerAdapter.seekToLiveEdge()
    }

    override fun getThumbnail(positionMs: Long, thumbnailHandler: (bitmap: Bitmap) -> Unit) {
        // Stub
    }

    override fun send(
        streamTimelineEvent: StreamTimelineEvent,
        suggestedAction: Action,
        streamTimelineMetadata: StreamTimelineMetadata?
    ) {
        // Stub
    }

    override fun load() {
        castPlayerAdapter.load()
    }

    /**
     * Listeners are notified before currentState is replaced, so a listener reading playbackState,
     * bufferingState or seekingState inside onStateChange still sees the previous state. A
     * repeated state is reported again, since nothing checks for a change.
     */
    private fun setPlayerState(
        playbackState: PlaybackState,
        bufferingState: BufferingState,
        seekingState: SeekingState
    ) {
        forEachListener {
            onStateChange(playbackState, bufferingState, seekingState)
        }

        this.currentState = PlayerStateInfo(playbackState, bufferingState, seekingState)
    }

    fun loadMedia(castAsset: CastAsset, mediaMetadata: MediaMetadata) {
        castPlayerAdapter.loadMedia(castAsset, mediaMetadata)
    }

    override val isPlayingAd: Boolean
        get() = castPlayerAdapter.isPlayingAd

    override fun skipAd() {
        // Stub
    }

    override fun discardAdBreak() {
        // Stub
    }

    /**
     * Payloads arrive untyped, and each branch casts them to the List or Map it expects. The
     * parsers below throw when a key is missing or holds another type.
     */
    internal fun handleReceiverMessagesForPlayback(messageName: MessageName, messagePayload: Any? = null) {
        when (messageName) {
            MessageName.AD_BREAKS -> {
                messagePayload?.let {
                    // The list must hold maps. Each break is both stored and added to the ads
                    // total, and nothing shown resets either, so a repeated AD_BREAKS message
                    // counts its breaks twice.
                    val incomingAdBreaks = (it as List<Any>).toAdInfo()
                    incomingAdBreaks.forEach { adInfo ->
                        adBreaks.add(adInfo)
                        vodSessionAdsDuration += adInfo.durationMs.toLong()
                    }
                    logger.debug { "Ad Breaks: $incomingAdBreaks" }
                }
            }
            MessageName.AD_BREAK_START -> {
                // A missing or null payload fires no callback: the listener takes a non-null break.
                val adBreakInfo = messagePayload?.let { (it as Map<String, Any>).toAdBreakInfo() }
                adBreakInfo?.let {
                    adEventListener?.onAdBreakStart(it)
                }
                logger.debug { "Ad Break Started: $adBreakInfo" }
            }
            MessageName.AD_START -> {
                // As with break start, a null payload fires no callback; unlike it, nothing is logged.
                val adInfo = messagePayload?.let { (it as Map<String, Any>).toAdInfo() }
                adInfo?.let {
                    adEventListener?.onAdStart(it)
                    logger.debug { "Ad Started: $adInfo" }
                }
            }
            // A null payload skips both the callback and the log line.
            MessageName.AD_PROGRESS_UPDATE -> {
                val adProgressInfo = messagePayload?.let { (it as Map<String, Any>).toAdProgressInfo() }
                adProgressInfo?.let {
                    adEventListener?.onAdPlaybackProgress(adProgressInfo)
                    logger.debug { "Ad Progress Update: $adProgressInfo" }
                }
            }
            MessageName.AD_END -> {
                val adInfo = messagePayload?.let { (it as Map<String, Any>).toAdInfo() }
                adInfo?.let {
                    adEventListener?.onAdEnd(it)
                    logger.debug { "Ad Ended: $adInfo" }
                }
            }
            MessageName.AD_BREAK_END -> {
                // Mirrors AD_BREAK_START: no payload, no onAdBreakEnd.
                val adBreakInfo = messagePayload?.let { (it as Map<String, Any>).toAdBreakInfo() }
                adBreakInfo?.let {
                    adEventListener?.onAdBreakEnd(it)
                }
                logger.debug { "Ad Break Ended: $adBreakInfo" }
            }
            // The payload is cast straight to Error, so a null or any other payload throws here
            // instead of reaching the listener.
            MessageName.AD_ERROR -> adEventListener?.onAdError(messagePayload as Error)
            else -> null
        }
    }

    /**
     * Iterates over an array copy, so listeners added or removed from inside a callback do not
     * disturb the current pass. Cleared references are skipped, not removed.
     */
    private fun forEachListener(action: Player.Listener.() -> Unit) {
        listeners.toTypedArray().forEach {
            it.get()?.action()
        }
    }

    data class PlayerStateInfo(
        val playbackState: PlaybackState,
        val bufferingState: BufferingState,
        val seekingState: SeekingState
    )
}

/**
 * Returns the total advert breaks duration in [timeline] received prior to the given [positionMs]
 */
fun advertBreakDurationsPriorTo(positionMs: Long, timeline: List<AdInfo>): Long {
    // Each break adds its full duration when it ends at or before positionMs, the elapsed part
    // when positionMs lies inside it, and 0 when it starts later. The else branch is 0.0 plus the
    // in-break term, so the two cases never add together. Example: a break at 30000 lasting 5000
    // gives 2000 at positionMs 32000 and the full 5000 at 35000. The Double sum is truncated to
    // Long.
    return timeline.sumByDouble {
        if (it.adStartTimeOffsetMs + it.durationMs <= positionMs) it.durationMs.toDouble() else 0.0 +
                if (isInAdvertBreak(positionMs, it)) positionMs - it.adStartTimeOffsetMs.toDouble() else 0.0
    }.toLong()
}

/**
 * Returns `true` if the given [playheadMs] falls inside [adBreak]
 */
fun isInAdvertBreak(playheadMs: Long, adBreak: AdInfo): Boolean {
    // The start is inclusive and the end exclusive. A break at 30000 lasting 5000 covers 30000 up
    // to but not including 35000, and 35000 counts as after it.
    return adBreak.adStartTimeOffsetMs <= playheadMs &&
            playheadMs < (adBreak.adStartTimeOffsetMs + adBreak.durationMs)
}

/**
 * Every key must be present with the exact type: String for the id and the position, Double for
 * each number. A missing key, or an Int where a Double is expected, fails the cast. Sequence
 * position, total ads and index are truncated with toInt, so 2.0 becomes 2, while offsets and
 * times stay Double.
 */
internal fun Map<*, *>.toAdBreakInfo(): AdBreakInfo {
    val adBreakId = this["adBreakID"] as String
    val contentTimePosition = (this["contentTimePosition"] as String).toAdContentTimePosition()

    val adSequencePosition = this["adSequencePosition"] as Double
    val adBreakStartTimeOffsetMs = this["adBreakStartTimeOffsetMs"] as Double
    val remainingTimeMs = this["remainingTimeMs"] as Double
    val durationMs = this["durationMs"] as Double
    val totalAds = this["totalAds"] as Double
    val adBreakIndex = this["adBreakIndex"] as Double
    return AdBreakInfo(
        adBreakId,
        contentTimePosition,
        adSequencePosition.toInt(),
        adBreakStartTimeOffsetMs,
        remainingTimeMs,
        durationMs,
        totalAds.toInt(),
        adBreakIndex.toInt()
    )
}

/**
 * Every element must be a map; one bad element makes the whole conversion throw.
 */
private fun List<*>.toAdInfo(): List<AdInfo> {
    return map { (it as Map<*, *>).toAdInfo() }
}

/**
 * Uses the same strict casts as toAdBreakInfo, plus Boolean for the two flags. The nested
 * adBreakInfo map is required and is parsed with toAdBreakInfo.
 */
private fun Map<*, *>.toAdInfo(): AdInfo {
    val adId = this["adID"] as String

    val sequence = this["sequence"] as Double
    val adStartTimeOffsetMs = this["adStartTimeOffsetMs"] as Double
    val remainingTimeMs = this["remainingTimeMs"] as Double
    val durationMs = this["durationMs"] as Double
    val isSkippable = this["isSkippable"] as Boolean
    val skipOffsetMs = this["skipOffsetMs"] as Double
    val isFiller = this["isFiller"] as Boolean
    val adBreakInfo = (this["adBreakInfo"] as Map<*, *>).toAdBreakInfo()
    return AdInfo(
        adId, sequence.toInt(), adStartTimeOffsetMs, durationMs, remainingTimeMs,
        isSkippable, skipOffsetMs, isFiller, adBreakInfo
    )
}

/**
 * Builds progress from the nested ad plus a progress number. The break duration and ad count come
 * from the ad's break and fall back to 0 if it is null. Durations and progress are truncated to
 * Long, so 1500.7 becomes 1500.
 */
internal fun Map<*, *>.toAdProgressInfo(): AdProgressInfo {
    val adInfo = (this["adInfo"] as Map<*, *>).toAdInfo()
    val adProgress = this["progress"] as Double
    val adBreakInfo = adInfo.adBreakInfo

    return AdProgressInfo(
        adBreakInfo?.durationMs?.toLong() ?: 0L,
        adBreakInfo?.totalAds ?: 0,
        adInfo.sequence,
        adInfo.durationMs.toLong(),
        adProgress.toLong()
    )
}

/**
 * Matching is exact and case-sensitive. Any other string, such as "Midroll", maps to UNKNOWN
 * instead of failing.
 */
private fun String.toAdContentTimePosition() = when (this) {
    "midroll" -> AdContentTimePosition.MIDROLL
    "postroll" -> AdContentTimePosition.POSTROLL
    "preroll" -> AdContentTimePosition.PREROLL
    else -> AdContentTimePosition.UNKNOWN
}
