/*
 * Exposes a content Player together with Google IMA ad playback, built on the ExoPlayer IMA
 * extension's ImaAdsLoader. Construction builds that loader with this instance as its event, error
 * and ads-loaded listener, then hands it and the ad request to the content player's adapter. When
 * IMA delivers an AdsManager, its cue points are forwarded and the manager is kept for skipping,
 * discarding breaks, cue points and progress. IMA ad events and errors are translated into
 * AdEventListener callbacks. All Player members forward to contentPlayer unchanged, and stop
 * releases the loader on the main thread.
 */
package com.ixletor.vstb7.player.ima.ads

import android.content.Context
import android.graphics.Bitmap
import android.widget.FrameLayout
import com.google.ads.interactivemedia.v3.api.Ad
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.AdsLoader
import com.google.ads.interactivemedia.v3.api.AdsManager
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.PlayerAdapter
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdComposedPlayer
import com.ixletor.vstb7.player.ad.AdEventListener
import com.ixletor.vstb7.player.ad.AdInfo
import com.ixletor.vstb7.player.ad.contentTimeToAdContentTimePosition
import com.ixletor.vstb7.player.ad.om.OpenMeasurementEventObserver
import com.ixletor.vstb7.player.drm.DRMDelegate
import com.ixletor.vstb7.player.event.Action
import com.ixletor.vstb7.player.event.StreamTimelineEvent
import com.ixletor.vstb7.player.event.StreamTimelineMetadata
import com.ixletor.vstb7.player.ima.model.GoogleIMAAdRequest
import com.ixletor.vstb7.player.model.BufferingState
import com.ixletor.vstb7.player.model.PlaybackProperties
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.PlayerContext
import com.ixletor.vstb7.player.model.ResizeMode
import com.ixletor.vstb7.player.model.SeekingState
import com.ixletor.vstb7.player.model.TrackVariantInfo
import com.ixletor.vstb7.player.text.CaptionSettingsSelector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Player for Google IMA ads.
 */
internal class ImaAdPlayer(
    private val appContext: Context,
    private val contentPlayer: Player,
    private val adRequest: GoogleIMAAdRequest
) : AdComposedPlayer,
    AdEvent.AdEventListener,
    AdErrorEvent.AdErrorListener, AdsLoader.AdsLoadedListener, Player
{

    override var omEventObserver: OpenMeasurementEventObserver? = null

    // Built with this instance as IMA event and error listener; the also block registers it as
    // AdsLoadedListener on the wrapped IMA AdsLoader, only when that loader is non-null, which is
    // how onAdsManagerLoaded gets called.
    private val adsLoader = ImaAdsLoader.Builder(appContext)
        .setAdEventListener(this)
        .setAdErrorListener(this)
        // Ad breaks are not played automatically.
        .setImaSdkSettings(ImaSdkFactory.getInstance().createImaSdkSettings().apply {
            autoPlayAdBreaks = false
        })
        .build()
        .also { it.adsLoader?.addAdsLoadedListener(this) }

    // Kotlin runs property initializers and init blocks in declaration order, so adsLoader is
    // already built when it is passed to the adapter here.
    init {
        contentPlayer.playerAdapter.setAdsContext(adsLoader, adRequest)
    }

    // Stays null until onAdsManagerLoaded runs, so skipAd, discardAdBreak and progress reporting
    // do nothing before then.
    private var adsManager: AdsManager? = null

    override var adEventListener: AdEventListener? = null


    // With no manager the empty list still goes through toCuePointMillis, which turns it into [0],
    // so this returns a one-element list rather than an empty one.
    override val cuePoints: List<Long>
        get() = (adsManager?.adCuePoints ?: listOf()).toCuePointMillis().toList()

    // Derived on every read from the content player's isPlayingAd, so it is AD only while that
    // player reports ad playback.
    override val playerContext: PlayerContext
        get() {
            return if (contentPlayer.isPlayingAd) {
                PlayerContext.AD
            } else {
                PlayerContext.MAIN
            }
        }

    override fun discardAdBreak() {
        adsManager?.discardAdBreak()
    }

    // The check accepts a null raw player as well, since the type test is against the nullable
    // ExoPlayer type.
    override fun load() {
        // ImaAdsLoader comes from the ExoPlayer IMA extension, so any other raw player is rejected
        // before content loading starts; none exists yet before the first load.
        if (contentPlayer.playerAdapter.rawPlayer !is com.google.android.exoplayer2.Player?) {
            throw IllegalStateException("This player is configured to work only with ExoPlayer")
        }
        contentPlayer.load()
    }

    // Maps the IMA error into the library Error: numeric code, localized message or the error's
    // toString when that is null, and the IMA error type name.
    override fun onAdError(adErrorEvent: AdErrorEvent) {
        logger.trace { "Ads Error: ${adErrorEvent.error.localizedMessage}" }
        adEventListener?.onAdError(
            com.ixletor.vstb7.error.Error.create(
                adErrorEvent.error.errorCodeNumber,
                adErrorEvent.error.localizedMessage ?: adErrorEvent.error.toString(),
                adErrorEvent.error.errorType.name
            )
        )
    }

    // LOADED and any type not listed below are only logged; just the five matched types reach
    // adEventListener.
    override fun onAdEvent(adEvent: AdEvent) {
        logger.info { "event: ${adEvent.type.name}, ${adEvent.ad}" }
        when (adEvent.type) {
            AdEvent.AdEventType.LOADED -> logger.trace { "ad loaded : ${adEvent.ad}" }
            AdEvent.AdEventType.AD_BREAK_STARTED -> {
                logger.trace { "ad break started" }
                // The break info comes from the ad's pod info, see toAdBreakInfo.
                adEventListener?.onAdBreakStart(adEvent.ad.toAdBreakInfo())
            }
            AdEvent.AdEventType.STARTED -> {
                logger.trace { "ad started" }
                adEventListener?.onAdStart(adEvent.ad.toAdInfo())
            }
            AdEvent.AdEventType.AD_PROGRESS -> {
                logger.trace { "ad progress" }
                // Progress is only built when a listener is set and the manager returns progress
                // info; IMA gives seconds, so a 15.5 s break duration becomes 15500 ms.
                adEventListener?.let { listener ->
                    adsManager?.adProgressInfo?.apply {
                        listener.onAdPlaybackProgress(
                            com.ixletor.vstb7.player.ad.AdProgressInfo(
                                adBreakDurationMs = (1000L * this.adBreakDuration).toLong(),
                                numberOfAds = totalAds,
                                currentAdPosition = adPosition,
                                currentAdDurationMs = (1000L * duration).toLong(),
                                currentAdProgressMs = (1000L * currentTime).toLong()
                            )
                        )
                    }
                }
            }
            AdEvent.AdEventType.COMPLETED -> {
                logger.trace { "ad finished" }
                adEventListener?.onAdEnd(adEvent.ad.toAdInfo())
            }
            AdEvent.AdEventType.AD_BREAK_ENDED -> {
                logger.trace { "ad break finished" }
                // Unlike the other branches, a break end is only reported when the event carries
                // an ad; with no ad no callback is made.
                adEvent.ad?.let { adEventListener?.onAdBreakEnd(it.toAdBreakInfo()) }
            }
            else -> {
                logger.trace { "info: ${adEvent.ad}" }
            }
        }
    }


    // The listener receives the cue points before the manager is stored, so reading cuePoints
    // inside that callback still gives the previous value.
    override fun onAdsManagerLoaded(adsLoadedEvent: AdsManagerLoadedEvent) {
        val adsManager = adsLoadedEvent.adsManager
        val cuePointsInSeconds = adsManager.adCuePoints
        logger.info { "ads loaded $cuePointsInSeconds" }
        adEventListener?.onAdCuePointsAvailable(cuePointsInSeconds.toCuePointMillis())
        this.adsManager = adsManager
    }

    // No-op until an AdsManager has been loaded.
    override fun skipAd() {
        adsManager?.skip()
    }

    // Both steps run later on the main dispatcher, so stop returns before either happens; inside
    // the coroutine the content player is stopped before the IMA loader is released.
    override fun stop() {
        CoroutineScope(Dispatchers.Main).launch {
            contentPlayer.stop()
            adsLoader.adsLoader?.release()
        }
    }

    /**
     * Convert unit of [List<Float>] which is seconds to [Long] which is [millis].
     * A cue point of -1 (post-roll) is stored as [Long.MIN_VALUE] in the last slot.
     */
    private fun List<Float>.toCuePointMillis(): LongArray {
        // An empty input yields [0], not an empty array.
        if (isEmpty()) return longArrayOf(0)
        var validCuePointCount = 0
        val validCuePoints = LongArray(size)
        for (floatCuePoint in this) {
            // Post-roll entries skip the running counter, so finite cue points pack from slot 0
            // while the post-roll sits at the end; e.g. [30.5, -1, 0] gives slots 30500, 0 and
            // then MIN_VALUE in slot 2.
            if (floatCuePoint.toDouble() == -1.0) {
                validCuePoints[size - 1] = Long.MIN_VALUE
            } else {
                validCuePoints[validCuePointCount++] = (1000L * floatCuePoint.toDouble()).toLong()
            }
        }
        // Only the packed finite range is sorted, so the post-roll marker stays last; the example
        // above becomes [0, 30500, MIN_VALUE].
        validCuePoints.sort(0, validCuePointCount)
        return validCuePoints
    }

    // Pod position, duration and skippability come from the IMA ad; the remaining numeric fields
    // are passed as -1.0 and the other flag as false.
    private fun Ad.toAdInfo(): AdInfo =
        AdInfo(adId, adPodInfo.adPosition, -1.0, duration, -1.0, isSkippable, -1.0, false, toAdBreakInfo())

    // The break id is always the fixed text UNDEFINED; the position is derived from the pod's time
    // offset, which is also passed on raw together with the pod's max duration, ad count and
    // index.
    private fun Ad.toAdBreakInfo(): AdBreakInfo =
        AdBreakInfo(
            "UNDEFINED",
            contentTimeToAdContentTimePosition(adPodInfo.timeOffset),
            adPodInfo.adPosition,
            adPodInfo.timeOffset,
            -1.0,
            adPodInfo.maxDuration,
            adPodInfo.totalAds,
            adPodInfo.podIndex
        )

    // From here on every Player member forwards to contentPlayer, so state, listeners, seeking and
    // track selection are those of the wrapped player.
    override fun abort(error: com.ixletor.vstb7.error.Error) {
        contentPlayer.abort(error)
    }

    override fun addAuxiliaryListener(listener: Player.AuxiliaryListener) {
        contentPlayer.addAuxiliaryListener(listener)
    }

    override fun addListener(listener: Player.Listener) = contentPlayer.addListener(listener)

    override fun availableTrackVariants(type: TrackVariantInfo.Type): Array<TrackVariantInfo> =
        contentPlayer.availableTrackVariants(type)

    override var audioVolume: Float
        get() = contentPlayer.audioVolume
        set(value) { contentPlayer.audioVolume = value }

    override val bufferingState: BufferingState
        get() = contentPlayer.bufferingState

    override val captionSettingsSelector: CaptionSettingsSelector
        get() = contentPlayer.captionSettingsSelector

    override val contentURL: String
        get() = contentPlayer.contentURL

    override val currentEpochTimeMs: Long
        get() = contentPlayer.currentEpochTimeMs

    override val currentOffsetFromLiveEdgeMs: Long
        get() = contentPlayer.currentOffsetFromLiveEdgeMs

    override val currentTimeInWindowMs: Long
        get() = contentPlayer.currentTimeInWindowMs

    override val currentWindowDurationMs: Long
        get() = contentPlayer.currentWindowDurationMs

    override var drmDelegate: DRMDelegate?
        get() = contentPlayer.drmDelegate
        set(value) { contentPlayer.drmDelegate = value }

    override val playbackProperties: PlaybackProperties
        get() = contentPlayer.playbackProperties

    override var playbackRateFactor: Float
        get() = contentPlayer.playbackRateFactor
        set(value) { contentPlayer.playbackRateFactor = value }

    override val playbackState: PlaybackState
        get() = contentPlayer.playbackState

    override val playerAdapter: PlayerAdapter
        get() = contentPlayer.playerAdapter

    override val playerView: FrameLayout?
        get() = contentPlayer.playerView

    // Taken from the content player's adapter, the same adapter the init block gave the ads loader
    // to.
    override val adPlayerViews: List<FrameLayout>
        get() = contentPlayer.playerAdapter.adPlayerViews

    // This is the object load checks against the ExoPlayer type.
    override val rawPlayer: Any?
        get() = contentPlayer.rawPlayer

    override var resizeMode: ResizeMode
        get() = contentPlayer.resizeMode
        set(value) { contentPlayer.resizeMode = value }

    override val seekingState: SeekingState
        get() = contentPlayer.seekingState

    override fun getThumbnail(position: Long, thumbnailHandler: (bitmap: Bitmap) -> Unit) =
        contentPlayer.getThumbnail(position, thumbnailHandler)

    override val isLive: Boolean
        get() = contentPlayer.isLive

    // Also the source for playerContext above.
    override val isPlayingAd: Boolean
        get() = contentPlayer.isPlayingAd

    override fun pause() = contentPlayer.pause()

    override fun play() = contentPlayer.play()

    override fun removeAuxiliaryListener(listener: Player.AuxiliaryListener) = contentPlayer.removeAuxiliaryListener(listener)

    override fun removeListener(listener: Player.Listener) = contentPlayer.removeListener(listener)

    override fun seek(position: Long) = contentPlayer.seek(position)

    override fun seekToLiveEdge() = contentPlayer.seekToLiveEdge()

    override fun send(
        streamTimelineEvent: StreamTimelineEvent,
        suggestedAction: Action,
        metadata: StreamTimelineMetadata?
    ) = contentPlayer.send(streamTimelineEvent, suggestedAction, metadata)

    // Forwarded with the same argument order, maximum first.
    override fun setPreferredBitrateThresholds(maxBitrate: Int, minBitrate: Int) = contentPlayer.setPreferredBitrateThresholds(maxBitrate, minBitrate)

    // Kept only to satisfy the interface; it forwards like the replacement does.
    @Deprecated("Replaced with setPreferredBitrateThresholds")
    override fun setPreferredPeakBitrateThreshold(
        type: TrackVariantInfo.Type,
        peakThreshold: Int
    ) = contentPlayer.setPreferredPeakBitrateThreshold(type, peakThreshold)


    override fun setPreferredTrackVariant(type: TrackVariantInfo.Type, variantInfo: TrackVariantInfo) =
        contentPlayer.setPreferredTrackVariant(type, variantInfo)


    // Reports the variant the content player currently has active for the given type.
    override fun activeTrackVariant(type: TrackVariantInfo.Type): TrackVariantInfo {
        return contentPlayer.activeTrackVariant(type)
    }
}
