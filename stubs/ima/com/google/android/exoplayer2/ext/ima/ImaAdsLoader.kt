// Plain stand-in for ExoPlayer's IMA extension (ImaAdsLoader), used because that extension isn't
// served by any registry we reach. Only the members the project calls, over the real IMA SDK API:
// it reads the ad tag, gives its ad breaks as cue points and as the AdPlaybackState AdsMediaSource
// plays, raises IMA ad events as the player moves through the ads, and honours skip and discard.
// Ad breaks play as the player reaches them (ImaSdkSettings' autoPlayAdBreaks is not read).
package com.google.android.exoplayer2.ext.ima

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.ads.interactivemedia.v3.api.Ad
import com.google.ads.interactivemedia.v3.api.AdError
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType
import com.google.ads.interactivemedia.v3.api.AdProgressInfo
import com.google.ads.interactivemedia.v3.api.AdsManager
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent
import com.google.ads.interactivemedia.v3.api.AdsRenderingSettings
import com.google.ads.interactivemedia.v3.api.AdsRequest
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings
import com.google.ads.interactivemedia.v3.api.StreamManager
import com.google.ads.interactivemedia.v3.api.StreamRequest
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.ads.AdPlaybackState
import com.google.android.exoplayer2.source.ads.AdsLoader
import com.google.android.exoplayer2.source.ads.AdsMediaSource
import com.google.android.exoplayer2.ui.AdViewProvider
import com.google.android.exoplayer2.upstream.DataSourceUtil
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.ads.interactivemedia.v3.api.AdsLoader as ImaSdkAdsLoader

class ImaAdsLoader private constructor(
    private val context: Context,
    adEventListener: AdEvent.AdEventListener?,
    adErrorListener: AdErrorEvent.AdErrorListener?,
    private val settings: ImaSdkSettings
) : AdsLoader, Player.Listener {

    class Builder(private val context: Context) {
        private var adEventListener: AdEvent.AdEventListener? = null
        private var adErrorListener: AdErrorEvent.AdErrorListener? = null
        private var settings: ImaSdkSettings? = null
        fun setAdEventListener(listener: AdEvent.AdEventListener) = apply { adEventListener = listener }
        fun setAdErrorListener(listener: AdErrorEvent.AdErrorListener) = apply { adErrorListener = listener }
        fun setImaSdkSettings(imaSdkSettings: ImaSdkSettings) = apply { settings = imaSdkSettings }
        fun build() = ImaAdsLoader(context, adEventListener, adErrorListener,
            settings ?: ImaSdkFactory.getInstance().createImaSdkSettings())
    }

    private val main = Handler(Looper.getMainLooper())
    private val eventListeners = listOfNotNull(adEventListener).toMutableList()
    private val errorListeners = listOfNotNull(adErrorListener).toMutableList()
    private val loadedListeners = mutableListOf<ImaSdkAdsLoader.AdsLoadedListener>()
    private var nextPlayer: Player? = null
    private var player: Player? = null
    private var listener: AdsLoader.EventListener? = null
    private var adsId: Any? = null
    private var breaks: List<List<VastAd>> = emptyList()
    private var state: AdPlaybackState? = null
    private var playing: VastAd? = null
    private val progress = object : Runnable {
        override fun run() { playing?.let { raise(AdEventType.AD_PROGRESS, it); main.postDelayed(this, 200) } }
    }

    /** The IMA SDK side: add an AdsLoadedListener here to get the AdsManager once the ad tag is read. */
    val adsLoader: ImaSdkAdsLoader? = object : ImaSdkAdsLoader {
        override fun getSettings() = this@ImaAdsLoader.settings
        // Stream requests throw in this stub, whereas the IMA SDK's AdsLoader starts a dynamic ad
        // insertion stream and returns its request id.
        override fun requestStream(request: StreamRequest): String = throw UnsupportedOperationException("No stream requests")
        // Only the request's ad tag URL is read here; an ad response set inline on the AdsRequest,
        // which the IMA SDK uses in place of fetching, is ignored.
        override fun requestAds(request: AdsRequest) = load(DataSpec(Uri.parse(request.adTagUrl)))
        override fun addAdErrorListener(l: AdErrorEvent.AdErrorListener) { errorListeners += l }
        override fun removeAdErrorListener(l: AdErrorEvent.AdErrorListener) { errorListeners -= l }
        override fun addAdsLoadedListener(l: ImaSdkAdsLoader.AdsLoadedListener) { loadedListeners += l }
        override fun removeAdsLoadedListener(l: ImaSdkAdsLoader.AdsLoadedListener) { loadedListeners -= l }
        // Does nothing in this stub, whereas the IMA SDK uses it to know content has ended; here a
        // post-roll plays once the player reaches the end of the source.
        override fun contentComplete() {}
        override fun release() = this@ImaAdsLoader.release()
    }

    private val adsManager: AdsManager = object : AdsManager {
        override fun getAdCuePoints(): List<Float> = breaks.map { it[0].timeOffsetS.toFloat() }
        override fun skip() {
            val ad = playing ?: return
            state = state?.withSkippedAd(ad.group, ad.index)
            raise(AdEventType.SKIPPED, ad)
            publish()
        }
        // The break playing, or else the next one still to play.
        override fun discardAdBreak() {
            val s = state ?: return
            val positionUs = 1000 * (player?.contentPosition ?: 0)
            val group = playing?.group ?: (0 until s.adGroupCount).firstOrNull { g ->
                s.getAdGroup(g).let { it.shouldPlayAdGroup() && (it.timeUs >= positionUs || it.timeUs == C.TIME_END_OF_SOURCE) }
            } ?: return
            state = s.withSkippedAdGroup(group)
            publish()
        }
        override fun getCurrentAd(): Ad? = playing
        override fun getAdProgressInfo(): AdProgressInfo? = playing?.let { ad ->
            object : AdProgressInfo {
                override fun getAdBreakDuration() = breaks[ad.group].sumOf { it.durationS }
                override fun getAdPeriodDuration() = getAdBreakDuration()
                override fun getCurrentTime() = (player?.currentPosition ?: 0) / 1000.0
                override fun getDuration() = player?.duration?.takeIf { it != C.TIME_UNSET }?.div(1000.0) ?: ad.durationS
                override fun getAdPosition() = ad.index + 1
                override fun getTotalAds() = ad.total
            }
        }
        override fun getAdProgress(): VideoProgressUpdate = player?.takeIf { playing != null && it.duration != C.TIME_UNSET }
            ?.let { VideoProgressUpdate(it.currentPosition, it.duration) } ?: VideoProgressUpdate.VIDEO_TIME_NOT_READY
        override fun pause() { player?.pause() }
        override fun resume() { player?.play() }
        override fun start() { player?.play() }
        override fun addAdEventListener(l: AdEvent.AdEventListener) { eventListeners += l }
        override fun removeAdEventListener(l: AdEvent.AdEventListener) { eventListeners -= l }
        override fun addAdErrorListener(l: AdErrorEvent.AdErrorListener) { errorListeners += l }
        override fun removeAdErrorListener(l: AdErrorEvent.AdErrorListener) { errorListeners -= l }
        override fun isCustomPlaybackUsed() = true
        override fun clicked() {}
        override fun requestNextAdBreak() {}
        override fun focus() {}
        // Both init methods do nothing here, whereas the IMA SDK sets up the ad experience in init
        // before ads can start; in this stub the breaks are already in the AdPlaybackState once
        // the tag is read.
        override fun init() {}
        override fun init(settings: AdsRenderingSettings?) {}
        override fun destroy() {}
    }

    override fun setPlayer(player: Player?) { nextPlayer = player }

    // Every format the player can play is accepted.
    override fun setSupportedContentTypes(vararg contentTypes: Int) {}

    /**
     * There is no check that setPlayer came first; without it the player stays null and ads still
     * load, whereas ExoPlayer's ImaAdsLoader throws IllegalStateException.
     */
    override fun start(adsMediaSource: AdsMediaSource, adTagDataSpec: DataSpec, adsId: Any, adViewProvider: AdViewProvider, eventListener: AdsLoader.EventListener) {
        player = nextPlayer?.also { it.addListener(this) }
        listener = eventListener
        if (state != null && adsId == this.adsId) return publish()
        this.adsId = adsId
        load(adTagDataSpec)
    }

    override fun stop(adsMediaSource: AdsMediaSource, eventListener: AdsLoader.EventListener) {
        player?.removeListener(this)
        player = null
        listener = null
        playing = null
        main.removeCallbacks(progress)
    }

    override fun release() {
        player?.removeListener(this)
        player = null
        nextPlayer = null
        listener = null
        playing = null
        main.removeCallbacks(progress)
    }

    override fun handlePrepareComplete(adsMediaSource: AdsMediaSource, adGroupIndex: Int, adIndexInAdGroup: Int) {
        breaks.getOrNull(adGroupIndex)?.getOrNull(adIndexInAdGroup)?.let { raise(AdEventType.LOADED, it) }
    }

    override fun handlePrepareError(adsMediaSource: AdsMediaSource, adGroupIndex: Int, adIndexInAdGroup: Int, exception: java.io.IOException) {
        state = state?.withAdLoadError(adGroupIndex, adIndexInAdGroup)
        publish()
        error(AdError(AdError.AdErrorType.PLAY, AdError.AdErrorCode.VIDEO_PLAY_ERROR, exception.toString()))
    }

    // Ads start and end as the player enters and leaves them; a break ends when the player leaves it.
    override fun onEvents(player: Player, events: Player.Events) {
        val now = if (player.isPlayingAd) breaks.getOrNull(player.currentAdGroupIndex)?.getOrNull(player.currentAdIndexInAdGroup) else null
        val was = playing
        if (now === was) return
        playing = now
        main.removeCallbacks(progress)
        if (was != null) {
            if (state!!.getAdGroup(was.group).states[was.index] == AdPlaybackState.AD_STATE_AVAILABLE) {
                state = state!!.withPlayedAd(was.group, was.index)
                raise(AdEventType.COMPLETED, was)
            }
            if (now?.group != was.group) {
                raise(AdEventType.AD_BREAK_ENDED, was)
                if ((0 until state!!.adGroupCount).none { state!!.getAdGroup(it).hasUnplayedAds() }) raise(AdEventType.ALL_ADS_COMPLETED, null)
            }
        }
        if (now != null) {
            if (now.group != was?.group) raise(AdEventType.AD_BREAK_STARTED, now)
            raise(AdEventType.STARTED, now)
            main.post(progress)
        }
        publish()
    }

    private fun load(dataSpec: DataSpec) = Thread {
        try {
            val ads = readAdBreaks(read(dataSpec)) { read(DataSpec(Uri.parse(it))) }
            main.post { loaded(ads, dataSpec) }
        } catch (e: Exception) {
            main.post { loadFailed(e, dataSpec) }
        }
    }.start()

    private fun read(dataSpec: DataSpec): String {
        val source = DefaultDataSource.Factory(context).createDataSource()
        return try { source.open(dataSpec); String(DataSourceUtil.readToEnd(source)) } finally { source.close() }
    }

    private fun loaded(ads: List<List<VastAd>>, dataSpec: DataSpec) {
        breaks = ads
        val times = LongArray(ads.size) { g -> ads[g][0].timeOffsetS.let { if (it < 0) C.TIME_END_OF_SOURCE else (it * 1_000_000).toLong() } }
        state = ads.foldIndexed(AdPlaybackState(adsId ?: dataSpec.uri, *times)) { g, s, brk ->
            brk.fold(s.withAdCount(g, brk.size)) { t, ad -> t.withAvailableAdUri(g, ad.index, ad.uri) }
        }
        val event = object : AdsManagerLoadedEvent {
            override fun getAdsManager() = this@ImaAdsLoader.adsManager
            override fun getStreamManager(): StreamManager? = null
            override fun getUserRequestContext(): Any? = null
        }
        loadedListeners.toList().forEach { it.onAdsManagerLoaded(event) }
        publish()
    }

    // Content then plays without ads.
    private fun loadFailed(e: Exception, dataSpec: DataSpec) {
        state = AdPlaybackState(adsId ?: dataSpec.uri)
        error(AdError(AdError.AdErrorType.LOAD, AdError.AdErrorCode.FAILED_TO_REQUEST_ADS, e.toString()))
        listener?.onAdLoadError(AdsMediaSource.AdLoadException.createForAllAds(e), dataSpec)
        publish()
    }

    private fun publish() { state?.let { listener?.onAdPlaybackState(it) } }

    private fun raise(type: AdEventType, ad: Ad?) {
        val event = object : AdEvent {
            override fun getType() = type
            override fun getAd() = ad
            override fun getAdData(): Map<String, String>? = null
        }
        eventListeners.toList().forEach { it.onAdEvent(event) }
    }

    private fun error(adError: AdError) {
        val event = object : AdErrorEvent {
            override fun getError() = adError
            override fun getUserRequestContext(): Any? = null
        }
        errorListeners.toList().forEach { it.onAdError(event) }
    }
}
