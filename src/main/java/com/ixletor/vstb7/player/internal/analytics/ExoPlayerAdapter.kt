/*
 * Wraps an ExoPlayer behind PlayerAdapter. It builds the player on demand and creates a DRM-aware
 * media source, wrapping it in an AdsMediaSource when an ads context was set first. It inflates
 * the rendering view on the main thread and turns player state into listener events. Commands such
 * as load, play, pause, seek, stop and dispose run as coroutines on a main-dispatcher scope, and
 * view work is posted to a main-looper handler. Once playback starts, a self-reposting one-second
 * task reports position and ad/content state. Bitrate samples and PlaybackStats are combined into
 * a stream-info auxiliary event.
 */
package com.ixletor.vstb7.player.internal.analytics

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.Surface
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Renderer
import com.google.android.exoplayer2.SeekParameters
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.analytics.DefaultAnalyticsCollector
import com.google.android.exoplayer2.analytics.PlaybackStats
import com.google.android.exoplayer2.analytics.PlaybackStatsListener
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ads.AdsLoader
import com.google.android.exoplayer2.source.ads.AdsMediaSource
import com.google.android.exoplayer2.text.Cue
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.ExoTrackSelection
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride
import com.google.android.exoplayer2.ui.AdOverlayInfo
import com.google.android.exoplayer2.ui.AdViewProvider
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.SubtitleView
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.DefaultAllocator
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy
import com.google.android.exoplayer2.util.Assertions
import com.google.android.exoplayer2.util.Clock
import com.google.android.exoplayer2.util.EventLogger
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.PlayerAdapter
import com.ixletor.vstb7.player.R
import com.ixletor.vstb7.player.ad.AdOverlayUIScope
import com.ixletor.vstb7.player.ad.AdRequest
import com.ixletor.vstb7.player.internal.exo.error.toPlaybackError
import com.ixletor.vstb7.player.internal.livemonitor.LiveStreamMonitor
import com.ixletor.vstb7.player.internal.analytics.info.getCurrentWindow
import com.ixletor.vstb7.player.internal.analytics.info.isWindowDurationStable
import com.ixletor.vstb7.player.internal.analytics.info.toAdOverlayInfo
import com.ixletor.vstb7.player.internal.analytics.info.toTrackTypeCode
import com.ixletor.vstb7.player.internal.analytics.subtitle.SubtitleViewCaptionSettings
import com.ixletor.vstb7.player.internal.analytics.info.averageVideoFrameOffsetUs
import com.ixletor.vstb7.player.internal.analytics.info.createDrmSessionManager
import com.ixletor.vstb7.player.internal.analytics.info.createMediaSource
import com.ixletor.vstb7.player.internal.analytics.info.droppedFrameCount
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.player.model.PlaybackProperties
import com.ixletor.vstb7.player.model.ResizeMode
import com.ixletor.vstb7.player.model.TrackVariantInfo
import com.ixletor.vstb7.player.model.TrackVariantInfo.Companion.UNKNOWN
import com.ixletor.vstb7.player.text.CaptionSettingsSelector
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * ExoPlayerAdapter
 * --------------------------
 * This class is responsible for all the core player functions, like playing, stopping etc.
 */
internal class ExoPlayerAdapter(
  private val contentURL: String,
  private val mediaType: MediaType,
  private val drmLicenseUrl: String?,
  private val drmScheme: DRMScheme,
  private val downloadID: String = contentURL,
  private val appContext: Context,
  private val userAgent: String,
  private val playbackProperties: PlaybackProperties,
  private val listener: PlayerAdapter.Listener,
  adapterLogger: Logger = ExoLogger.getLogger()
) : PlayerAdapter {

  /**
   * Shared with the stats listener, the player and analytics listeners, and the event logger,
   * which uses its tag.
   */
  val logger: Logger = adapterLogger

  /**
   * Set by setAdsContext. When it is non-null, load wraps the content source for ads, and
   * AdsLoaderProviderImpl hands this loader to the media source factory.
   */
  private var adsLoader: AdsLoader? = null
  private var adRequest: AdRequest? = null            // request details for ads.

  /**
   * Assigned on the main thread by addRenderingView and cleared by detachRenderingView. It is null
   * before load's posted view setup runs and after dispose.
   */
  var renderingView: AspectRatioFrameLayout? = null // Rendering view
    private set

  private var layoutParams: ViewGroup.LayoutParams? = null
  private var surfaceView: View? = null // render player output
  private var subtitleView: SubtitleView? = null // renders subtitles
  /**
   * Both frames come from the ad layout inflated by createAdOverlayViews. OverlayAdViewProvider
   * needs adOverlayFrame and throws while it is still null.
   */
  private var overlayFrame: FrameLayout? = null
  private var adOverlayFrame: FrameLayout? = null
  /**
   * Set by seekContent and cleared on the next STATE_READY, which then reports EV_PLAYBACK_SEEK_END once
   * per seek.
   */
  private var seekPending = false // state variable to track seek progress.
  /**
   * Set by pause and cleared by updateWindow on the next play. While it is true,
   * reportPlaybackPosition sends no progress events.
   */
  private var paused = false
  /**
   * Refreshed from isCurrentMediaItemLive each time onPlaying finds the player playing, and
   * exposed through isLive.
   */
  private var live = false
  /**
   * Seek target held while an ad plays, and replayed by reportPlaybackState on the first content
   * tick. Zero means no pending seek, so a request to seek to 0 during an ad is not replayed.
   */
  private var pendingSeekMs: Long = 0
  /**
   * Startup time: loadDurationMs is the time from the last load to an onPlaying call that finds
   * the player playing. It is -1 until then, is recomputed on every such call, and is reported as
   * startupTimeMs.
   */
  private var loadStartMs: Long = 0
  private var loadDurationMs: Long = -1

  /**
   * Each pair is (bitrate estimate, milliseconds it was in effect). Pairs are appended by
   * recordBitrateSample and onPlaybackStats and averaged by time in onPlaybackStats.
   */
  private val bitrateSamples: MutableList<Pair<Long, Long>> = mutableListOf() //Pair<bitrate, durationMs>
  /**
   * bitrateEstimate is the estimate now in effect and lastBitrateSampleMs is when it took effect.
   * Both are seeded by onPlaying, and recordBitrateSample ignores calls while the estimate is 0.
   */
  private var lastBitrateSampleMs: Long = 0
  private var bitrateEstimate: Long = 0

  /**
   * Replaced by createAdOverlayViews with the ad overlay frames; it stays empty until an ads
   * source is prepared.
   */
  override var adPlayerViews: List<FrameLayout> = emptyList()
  /**
   * Null until ensurePlayer runs in load, and null again after dispose. Commands that touch the
   * player do nothing while it is null, except stop, which reports EV_PLAYBACK_IDLE.
   */
  private var player: ExoPlayer? = null // Player instance
  /**
   * Snapshot of the player's renderers, in the same index order as currentTrackSelections;
   * activeTrackVariant depends on that order.
   */
  private var renderers: Array<Renderer>? = null
  /**
   * Created at most once by onPlaying when shouldMonitorLiveStream holds, polled from the position
   * tick, and dropped in dispose.
   */
  private var liveStreamMonitor: LiveStreamMonitor? = null

  /**
   * The timeline window recorded at the first play and refreshed on each resume; updateWindow
   * compares against it to decide on a live-edge jump.
   */
  private var window: Timeline.Window? = null

  // Track Selector configuration and state.
  private var trackParametersBuilder = DefaultTrackSelector.ParametersBuilder(appContext)
  /**
   * Shared with the player. The builder above accumulates every preference, and a change takes
   * effect only when setParameters(build()) is called, as each setter here does.
   */
  private val trackSelector = DefaultTrackSelector(appContext)
  /**
   * Kept so that a player built later by ensurePlayer starts at the last positive rate set through
   * playbackRate.
   */
  private var playbackParameters: PlaybackParameters = PlaybackParameters.DEFAULT

  // Player configuration  and state.
  private val mediaSourceFactory = DefaultMediaSourceFactory(appContext)
  /**
   * Passed to the player, and read by onPlaying and onPlaybackStats for the current bitrate
   * estimate.
   */
  val bandwidthMeter: DefaultBandwidthMeter = DefaultBandwidthMeter.Builder(appContext).build()
  /**
   * Gets the stats listener and event logger in ensurePlayer and is released in dispose.
   */
  private val analyticsCollector = DefaultAnalyticsCollector(Clock.DEFAULT)
  // For playback stats
  private val statsListener = PlaybackStatsListener(false, AnalyticsStatsListener(this, logger))
  /**
   * Buffer durations come from playbackProperties. Time is not prioritised over size, so loading
   * can stop at the target byte budget before the duration targets are reached.
   */
  private var loadControl = DefaultLoadControl.Builder().setAllocator(DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE))
    .setBufferDurationsMs(
      playbackProperties.preferredMinBufferDurationMs,
      playbackProperties.preferredMaxBufferDurationMs,
      playbackProperties.preferredInitialBufferDurationMs,
      playbackProperties.preferredBufferDurationAfterRebufferMs
    )
    .setTargetBufferBytes(DefaultLoadControl.DEFAULT_TARGET_BUFFER_BYTES)
    .setPrioritizeTimeOverSizeThresholds(false) // Configure how buffer is handled, are we more concerned over memory or playback
    .build()

  // Error handling configuration
  private var loadErrorPolicy: LoadErrorHandlingPolicy =
    DefaultLoadErrorHandlingPolicy(playbackProperties.preferredMinLoadableRetryCountMs)

  // Main-thread handler for view and position updates.
  private val handler = Handler(Looper.getMainLooper())

  /**
   * Main-dispatcher scope with a SupervisorJob, so one failing command coroutine does not cancel
   * the others. A launched command runs on the main thread after the calling method has returned.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

  // Listeners - when subscribed will receive all player events.
  private val playerListener: ExoPlayerListener = ExoPlayerListener(this, logger, listener)
  /**
   * Registered as the player listener, the analytics listener, the media-source event listener and
   * the surface-holder callback. Its streamInformation is the base of the stream-info event.
   */
  private val analyticsListener: AnalyticsForwarder = AnalyticsForwarder(this, logger, listener)
  /**
   * Reposts itself every second once started; restartPositionTimer starts it and stopPositionTimer
   * removes the queued run.
   */
  private val positionTask =
    PositionUpdateTask(handler, this, TimeUnit.SECONDS.toMillis(1)) // periodic position and state reporting
  /**
   * Used only as the parent for inflating layouts, which supplies their layout params; the
   * inflated views are never attached to it.
   */
  private var rootFrame = FrameLayout(appContext)
  /**
   * Receives the subtitle view once addRenderingView finds it, and is exposed as
   * captionSettingSelector.
   */
  private val captionSelector = SubtitleViewCaptionSettings()

  /**
   * Gives the ads pipeline the overlay frames made by createAdOverlayViews, reading them from the
   * adapter each time it is asked.
   */
  class OverlayAdViewProvider(
    private val exoPlayerAdapter: ExoPlayerAdapter,
    private val overlayScopes: List<AdOverlayUIScope>?
  ) : AdViewProvider {

    // Throws IllegalStateException if createAdOverlayViews has not set adOverlayFrame yet.
    override fun getAdViewGroup(): ViewGroup {
      return Assertions.checkStateNotNull(
        exoPlayerAdapter.adOverlayFrame,
        "exo_ad_overlay must be present for ad playback"
      )
    }

    // The transparent overlay frame comes first, marked as not affecting viewability, followed by
    // one entry per supplied UI scope. Null or empty scopes add nothing.
    override fun getAdOverlayInfos(): List<AdOverlayInfo> {
      val overlays = ArrayList<AdOverlayInfo>()
      exoPlayerAdapter.overlayFrame?.let {
        overlays.add(
          AdOverlayInfo(
            it,
            AdOverlayInfo.PURPOSE_OTHER,
            "Transparent overlay does not impact viewability"
          )
        )
      }

      overlayScopes?.takeIf { it.isNotEmpty() }?.forEach {
        overlays.add(it.toAdOverlayInfo())
      }

      return overlays
    }
  }

  // Supplies the ads loader set through setAdsContext.
  class AdsLoaderProviderImpl(
    private val exoPlayerAdapter: ExoPlayerAdapter
  ) : DefaultMediaSourceFactory.AdsLoaderProvider {
    /**
     * Ignores the configuration and returns whatever loader is set when called, which may be null.
     */
    override fun getAdsLoader(adsConfiguration: MediaItem.AdsConfiguration): AdsLoader? {
      return exoPlayerAdapter.adsLoader
    }
  }

  /**
   * Describes the format being played by the first enabled renderer of the requested type, filling
   * absent fields from UNKNOWN. It returns NONE when there is no player, no enabled renderer of
   * that type, or no ExoTrackSelection in that renderer's slot.
   */
  override fun activeTrackVariant(type: TrackVariantInfo.Type): TrackVariantInfo {
    val trackType = type.toTrackTypeCode()
    @Suppress("DEPRECATION")
    val trackSelections = player?.currentTrackSelections ?: return TrackVariantInfo.NONE

    // Disabled renderers are skipped, so a renderer that plays nothing does not count. The index
    // is -1 when renderers has not been captured.
    val rendererIndex = renderers?.indexOfFirst { (it.trackType == trackType) && (it.state != Renderer.STATE_DISABLED) } ?: -1

    if (rendererIndex < 0) {
      return TrackVariantInfo.NONE
    }

    // The format the renderer's track selection plays now.
    val trackVariantInfo = (trackSelections[rendererIndex] as? ExoTrackSelection ?: return TrackVariantInfo.NONE)
      .selectedFormat
      .let { format ->
        TrackVariantInfo.Builder().apply {
          this.type(type)
          languageCode(format.language ?: UNKNOWN.languageCode)
          mimeType(format.sampleMimeType ?: UNKNOWN.mimeType)
          id(format.id ?: UNKNOWN.id)
          bitRate(format.bitrate)
          codecs(format.codecs ?: UNKNOWN.codecs)
          channelCount(format.channelCount)
          sampleRate(format.sampleRate)
        }.build()
      }

    logger.trace(ActiveVariantMessage(trackVariantInfo))

    return trackVariantInfo
  }

  /**
   * Collects every format of every track group from every renderer of the type, and returns an
   * empty array before tracks are mapped. Results go into a set, so variants that compare equal
   * collapse into one.
   */
  override fun availableTrackVariants(type: TrackVariantInfo.Type): Array<TrackVariantInfo> {
    return trackSelector.currentMappedTrackInfo
      ?.run {
        val trackVariantInfos = mutableSetOf<TrackVariantInfo>()
        val rendererTrackType = type.toTrackTypeCode()

        for (index in 0 until rendererCount) {
          if (rendererTrackType != getRendererType(index)) continue

          val trackGroups = getTrackGroups(index)
          for (trackGroupIndex in 0 until trackGroups.length) {
            val group = trackGroups[trackGroupIndex]
            for (formatIndex in 0 until group.length) {
              val format = group.getFormat(formatIndex)
              val info = TrackVariantInfo.Builder().apply {
                this.type(type)
                languageCode(format.language ?: UNKNOWN.languageCode)
                mimeType(format.sampleMimeType ?: UNKNOWN.mimeType)
                id(format.id ?: UNKNOWN.id)
                bitRate(format.bitrate)
                codecs(format.codecs ?: UNKNOWN.codecs)
                channelCount(format.channelCount)
                sampleRate(format.sampleRate)
              }.build()

              trackVariantInfos.add(info)
            }
          }
        }

        logger.trace(AvailableVariantsMessage(trackVariantInfos))

        return@run trackVariantInfos.toTypedArray()
      } ?: arrayOf()
  }

  val bufferedPercentage: Int
    get() = player?.bufferedPercentage ?: 0

  val contentBufferedPositionMs: Long
    get() = player?.contentBufferedPosition ?: 0

  val contentPositionMs: Long
    get() = player?.contentPosition ?: 0L

  /**
   * Returns -1 without a player; the other position getters return 0.
   */
  val currentWindowIndex: Int
    get() = player?.currentMediaItemIndex ?: -1

  /**
   * Reads 0 without a player. A set of zero or below is ignored; a positive rate is stored so that
   * ensurePlayer applies it to a new player.
   */
  override var playbackRate: Float
    get() = player?.playbackParameters?.speed ?: 0.0f
    set(rate) {
      if (rate > 0.0f) {
        playbackParameters = PlaybackParameters(rate)
        player?.playbackParameters = playbackParameters
      }
    }

  override val playerView: FrameLayout?
    get() = renderingView

  override val rawPlayer: Any?
    get() = player

  /**
   * The setter is posted to the main handler, so a read right after a set can still return the old
   * mode. Without a rendering view the getter reports FIT and the set does nothing.
   */
  override var resizeMode: ResizeMode
    set(value) {
      handler.post { applyResizeMode(value) }
    }
    get() {
      renderingView?.run {
        return when (resizeMode) {
          AspectRatioFrameLayout.RESIZE_MODE_FIT -> ResizeMode.FIT
          AspectRatioFrameLayout.RESIZE_MODE_FILL -> ResizeMode.FILL
          AspectRatioFrameLayout.RESIZE_MODE_ZOOM -> ResizeMode.ZOOM
          else -> ResizeMode.FIT
        }
      }

      return ResizeMode.FIT
    }

  /**
   * Returns -1 without a player; ExoPlayer itself returns C.TIME_UNSET for items that are not
   * live.
   */
  val liveOffsetMs: Long
    get() = player?.currentLiveOffset ?: -1

  override val isLive: Boolean get() = live

  override val isPlayingAd: Boolean get() = player?.isPlayingAd ?: false

  override var audioVolume: Float
    get() = player?.volume ?: 0.0f
    set(value) {
      player?.volume = value
    }

  /**
   * The view detach is posted to the main handler, so it runs after EV_PLAYBACK_DISPOSED is sent. The scope
   * stays open, because a disposed adapter is loaded again from IDLE.
   */
  override fun dispose() {
    // The timer stops first, so no tick reads the player while it is released.
    scope.launch {
      stopPositionTimer()
      // Cleared so that onPlaying creates a fresh monitor for the next player after a reload.
      liveStreamMonitor = null
      player?.release()
      player?.removeListener(playerListener)
      analyticsCollector.release()
      postRemoveRenderingView()
      player = null
      listener.onEvent(PlayerAdapter.EV_PLAYBACK_DISPOSED)
    }
  }

  override val captionSettingSelector: CaptionSettingsSelector
    get() = captionSelector

  /**
   * ensurePlayer runs at once, so the player exists before the coroutine. The source is set and
   * prepared only when the coroutine runs on the main thread.
   */
  override fun load() {
    loadStartMs = SystemClock.elapsedRealtime()
    ensurePlayer()

    // Setup player and ad
    // Built before the coroutine. It is replaced by an ads-wrapping source only when setAdsContext
    // supplied a loader.
    var sourceResult = createMediaSource()

    // Wrapping for ads suspends, because createAdOverlayViews inflates views on Dispatchers.Main.
    scope.launch {
      adsLoader?.let {
        sourceResult = prepareAdsSource(it, sourceResult)
      }

      player?.run {
        addListener(playerListener)

        setMediaSource(sourceResult)
        prepare()

        // The rendering view is inflated after prepare, through a post to the main handler.
        postRenderingViewSetup()
      }
    }
  }

  /**
   * The paused flag lets the next play resync the live window through updateWindow, and it stops
   * progress events meanwhile.
   */
  override fun pause() {
    scope.launch {
      player?.pause()
      paused = true
    }
  }

  /**
   * updateWindow runs before play, so a resume can jump to the live edge first. onPlaying reports
   * render start only if the player is already playing; otherwise the later STATE_READY call to
   * onPlaying reports it.
   */
  override fun play() {
    scope.launch {
      player?.run {
        updateWindow(this)
        play()
        onPlaying()
      }
    }
  }

  /**
   * During an ad the target is stored and replayed once content plays, and a later seek in the
   * same ad replaces it.
   */
  override fun seek(timeMs: Long) {
    scope.launch {
      player?.run {
        if (isPlayingAd) {
          pendingSeekMs = timeMs // postpone scrubbing until end of campaign.
        } else {
          // scrub
          seekContent(timeMs)
        }
      }
    }
  }

  override fun seekToLiveEdge() {
    scope.launch {
      player?.run {
        // isLive is the adapter's flag set by onPlaying, so before playback starts this warns even
        // for a live stream.
        if (isLive) {
          seekToDefaultPosition()
        } else {
          logger.warn(VodSeekMessage)
        }
      }
    }
  }

  /**
   * Takes effect only if called before load. It throws for a null tag URL, and throws
   * ClassCastException if adLoader is not an ExoPlayer AdsLoader.
   */
  override fun setAdsContext(adLoader: Any, adRequest: AdRequest) {
    if (adRequest.adTagUrl == null) {
      throw IllegalStateException("Ad request's tag URL cannot be null")
    }

    this.adsLoader = adLoader as AdsLoader
    this.adRequest = adRequest
  }

  /**
   * Both limits are written into the shared builder, so they persist through later parameter
   * changes.
   */
  override fun setPreferredBitrateThresholds(maxBps: Int, minBps: Int) {
    trackParametersBuilder.setMaxVideoBitrate(maxBps)
    trackParametersBuilder.setMinVideoBitrate(minBps)

    trackSelector.setParameters(trackParametersBuilder.build())
  }

  /**
   * Only VIDEO and AUDIO set a cap. Other types are logged, but the builder is still applied.
   */
  override fun setPreferredPeakBitrateThreshold(type: TrackVariantInfo.Type, bitrate: Int) {
    when (type) {
      TrackVariantInfo.Type.VIDEO -> trackParametersBuilder.setMaxVideoBitrate(bitrate)
      TrackVariantInfo.Type.AUDIO -> trackParametersBuilder.setMaxAudioBitrate(bitrate)
      else -> logger.warn(UnsupportedTrackTypeMessage(type))
    }

    trackSelector.setParameters(trackParametersBuilder.build())
  }

  /**
   * Clears this type's overrides first. For audio and text, NONE clears the language preference
   * and a known language becomes the preference. A variant without a language is matched by mime
   * type or codecs in selectTrackOverride. Video choices are only logged. The builder is applied
   * at the end for every type.
   */
  override fun setPreferredTrackVariant(type: TrackVariantInfo.Type, variantInfo: TrackVariantInfo) {
    clearTrackOverrides(type)

    when (type) {
      TrackVariantInfo.Type.AUDIO -> {
        when {
          variantInfo == TrackVariantInfo.NONE -> trackParametersBuilder.setPreferredAudioLanguage(null)

          variantInfo.languageCode != UNKNOWN.languageCode -> trackParametersBuilder
            .setPreferredAudioLanguage(variantInfo.languageCode)

          else -> selectTrackOverride(type, variantInfo)
        }
      }

      TrackVariantInfo.Type.VIDEO -> logger.info(TrackNotHandledMessage(variantInfo))

      TrackVariantInfo.Type.TEXT -> {
        when {
          variantInfo == TrackVariantInfo.NONE -> trackParametersBuilder.setPreferredTextLanguage(null)

          variantInfo.languageCode != UNKNOWN.languageCode -> trackParametersBuilder
            .setPreferredTextLanguage(variantInfo.languageCode)

          else -> {
            // Allows text tracks with no language tag and prefers UNKNOWN's code before overriding
            // by mime type or codecs. clearTrackOverrides resets the flag on the next call.
            trackParametersBuilder.setSelectUndeterminedTextLanguage(true)
            trackParametersBuilder.setPreferredTextLanguage(UNKNOWN.languageCode)
            selectTrackOverride(type, variantInfo)
          }
        }
      }

      else -> {}
    }

    trackSelector.setParameters(trackParametersBuilder.build())
  }

  override fun stop() {
    scope.launch {
      stopPositionTimer()
      // With no player no state change will follow, so EV_PLAYBACK_IDLE is reported directly.
      player?.stop() ?: listener.onEvent(PlayerAdapter.EV_PLAYBACK_IDLE)
    }
  }

  private fun postRemoveRenderingView() {
    handler.post { detachRenderingView() }
  }

  /**
   * Names the break by its group time: 0 µs gives PRE-ROLL, C.TIME_END_OF_SOURCE gives POST-ROLL,
   * and anything else, such as 600000000 µs (ten minutes in), gives MID-ROLL. Nothing is logged
   * while the ad's duration is unknown.
   */
  private fun reportAdBreak() {
    player?.let {
      val duration = it.duration
      if (duration != C.TIME_UNSET) {
        val adGroupIndexForPosition: Int = it.currentAdGroupIndex
        val adGroupTimeUs = it.currentTimeline
          .getPeriod(it.currentPeriodIndex, Timeline.Period())
          .getAdGroupTimeUs(adGroupIndexForPosition)
        val adBreakName: String = if (adGroupTimeUs == 0L) {
          "PRE-ROLL"
        } else if (adGroupTimeUs == C.TIME_END_OF_SOURCE) {
          "POST-ROLL"
        } else {
          "MID-ROLL"
        }

        val adIndexInAdGroup: Int = it.currentAdIndexInAdGroup

        logger.trace(AdBreakMessage(adBreakName, adIndexInAdGroup, adGroupIndexForPosition, duration))
      }
    }
  }

  /**
   * Sends position, duration and the window's wall-clock start, which is C.TIME_UNSET when the
   * stream carries none. Both early returns leave the whole method, so an empty timeline or a
   * pause also skips the live-monitor check.
   */
  private fun reportPlaybackPosition() {
    player?.run {
      if (currentTimeline.isEmpty) {
        logger.trace(EmptyTimelineMessage)
        return
      }

      if (paused) return

      val position = currentPosition
      val duration = duration

      val index = currentMediaItemIndex
      val startMs = currentTimeline.getWindow(index, Timeline.Window()).currentUnixTimeMs

      listener.onEvent(PlayerAdapter.EV_PLAYBACK_RENDER_PROGRESS, position, duration, startMs)
    }

    updateLiveStreamMonitor()
  }

  /**
   * EV_PLAYBACK_TYPE_AD or EV_PLAYBACK_TYPE_CONTENT is sent every tick. A pending seek is applied on the first
   * content tick after an ad.
   */
  private fun reportPlaybackState() {
    player?.let {
      if (it.isPlayingAd) {
        logger.trace(PlayingAdsMessage)

        reportAdBreak()

        listener.onAuxiliaryEvent(PlayerAdapter.EV_PLAYBACK_TYPE_AD)

      } else {
        // The target is reset to 0 before seeking, so the next tick does not repeat it.
        pendingSeekMs.takeIf { it > 0 }?.let {
          pendingSeekMs = 0
          seekContent(it)
        }

        logger.trace(PlayingContentMessage)

        listener.onAuxiliaryEvent(PlayerAdapter.EV_PLAYBACK_TYPE_CONTENT)
      }
    }
  }

  /**
   * Builds the player only when none exists, so tunneling and codec-queueing settings read here
   * apply to the first build after construction or dispose.
   */
  private fun ensurePlayer() {
    if (player != null) return

    val renderersFactory = DefaultRenderersFactory(appContext).apply {
      setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
      // Decoder fallback lets a lower-priority decoder be tried when the first one fails to
      // initialise.
      setEnableDecoderFallback(true)
      logger.info { "ASYNC MEDIACODEC PROCESSING ${playbackProperties.asyncCodecProcessing}" }
      if (playbackProperties.asyncCodecProcessing) {
        forceEnableMediaCodecAsynchronousQueueing()
      } else {
        forceDisableMediaCodecAsynchronousQueueing()
      }
      experimentalSetSynchronizeCodecInteractionsWithQueueingEnabled(playbackProperties.asyncCodecProcessing)
    }

    logger.info { "TUNNELING MODE ${playbackProperties.tunnelingMode}" }
    trackParametersBuilder.setTunnelingEnabled(playbackProperties.tunnelingMode)
    trackSelector.setParameters(trackParametersBuilder.build())

    analyticsCollector.addListener(statsListener)
    analyticsCollector.addListener(EventLogger(trackSelector, logger.tag))

    @Suppress("DEPRECATION")
    player = ExoPlayer.Builder(appContext, renderersFactory, mediaSourceFactory, trackSelector, loadControl, bandwidthMeter, analyticsCollector)
      .build().apply {
        // CLOSEST_SYNC snaps seeks to the nearest sync frame, so the landed position can differ
        // from the one requested.
        setSeekParameters(SeekParameters.CLOSEST_SYNC)
        setPlaybackParameters(playbackParameters)
        renderers = Array(rendererCount) { getRenderer(it) }
        addListener(analyticsListener)
        addAnalyticsListener(analyticsListener)
      }
  }

  /**
   * Converts the player exception into the adapter's error type before reporting it.
   */
  fun onPlayerError(error: PlaybackException) {
    listener.onError(error.toPlaybackError())
  }

  fun logSeekProcessed() {
    logger.trace(SeekProcessedMessage)
  }

  /**
   * Logs the surface and whether it is valid; a null surface clears the player's video output.
   * Nothing is set without a player.
   */
  fun setVideoSurface(surface: Surface?) {
    logger.info(SurfaceStateMessage(surface))
    player?.run {
      setVideoSurface(surface)
      logger.info(SurfaceSetMessage)
    }
  }

  /**
   * Runs on play and on each STATE_READY, but acts only while the player is playing. It refreshes
   * the live flag, recomputes startup time, reseeds the bitrate estimate, and creates the live
   * monitor at most once. It then reports render start and restarts the one-second tick with an
   * immediate position report.
   */
  private fun onPlaying() {
    player?.let {
      if (!it.isPlaying) return

      live = it.isCurrentMediaItemLive
      val now = SystemClock.elapsedRealtime()
      loadDurationMs = now - loadStartMs
      bitrateEstimate = bandwidthMeter.bitrateEstimate
      lastBitrateSampleMs = now

      if (shouldMonitorLiveStream() && liveStreamMonitor == null) {
        liveStreamMonitor = LiveStreamMonitor(
          playbackProperties.liveStreamMonitorConfiguration,
          it
        )
      }

      listener.onEvent(PlayerAdapter.EV_PLAYBACK_RENDER_START)

      restartPositionTimer()
      reportPlaybackPosition()
    }
  }

  /**
   * EV_PLAYBACK_BUFFERING_END follows every state except buffering.
   */
  fun onPlaybackStateChanged(state: Int) {
    when (state) {
      Player.STATE_READY -> {
        listener.onEvent(PlayerAdapter.EV_PLAYBACK_READY)
        if (seekPending) {
          seekPending = false
          listener.onEvent(PlayerAdapter.EV_PLAYBACK_SEEK_END)
        }
        // Because onPlaying checks isPlaying, a READY state while paused sends only
        // EV_PLAYBACK_READY, plus SEEK_END after a seek.
        onPlaying()
      }

      Player.STATE_ENDED -> listener.onEvent(PlayerAdapter.EV_PLAYBACK_RENDER_ENDED)

      Player.STATE_IDLE -> listener.onEvent(PlayerAdapter.EV_PLAYBACK_IDLE)

      Player.STATE_BUFFERING -> listener.onEvent(PlayerAdapter.EV_PLAYBACK_BUFFERING_START)
    }

    if (state != Player.STATE_BUFFERING) {
      listener.onEvent(PlayerAdapter.EV_PLAYBACK_BUFFERING_END)
    }
  }

  /**
   * When suppression ends, render start is reported again if playback has resumed. Transient focus
   * loss is only logged, and other reasons are ignored.
   */
  fun onPlaybackSuppressionReasonChanged(suppressionReason: Int) {
    when (suppressionReason) {
      Player.PLAYBACK_SUPPRESSION_REASON_NONE -> {
        player?.let {
          // EV_PLAYBACK_RENDER_START is reported only while the player is both ready and playing.
          if (it.playbackState == Player.STATE_READY && it.isPlaying) {
            listener.onEvent(PlayerAdapter.EV_PLAYBACK_RENDER_START)
          }
        }
      }

      Player.PLAYBACK_SUPPRESSION_REASON_TRANSIENT_AUDIO_FOCUS_LOSS -> logger.info(AudioFocusLossMessage)
    }
  }

  /**
   * Closes the current estimate's interval as a sample and makes the given bitrate current. For
   * example, an estimate of 2000000 since t=1000 ms and a call at t=4000 ms with 3000000 stores
   * (2000000, 3000) and makes 3000000 current.
   */
  fun recordBitrateSample(bitrate: Long) {
    if (bitrateEstimate == 0L) return

    val now = SystemClock.elapsedRealtime()
    bitrateSamples.add(Pair(bitrateEstimate, (now - lastBitrateSampleMs)))
    bitrateEstimate = bitrate
    lastBitrateSampleMs = now
  }

  /**
   * Adds the meter's current estimate as a last sample, then weights each sample by its share of
   * total play time. For example, (2000000, 3000) and (4000000, 1000) over 4000 ms give 1500000 +
   * 1000000 = 2500000. Stall ratio and rate stay 0 when there were no stalls.
   */
  fun onPlaybackStats(playbackStats: PlaybackStats) {
    // Gives fractional hours because HOUR_IN_MILLIS is a Double. For example, 1800000 ms gives
    // 0.5, so 2 stalls give a stall rate of 4 per hour.
    val totalPlaybackDurationHrs = playbackStats.totalPlayTimeMs / HOUR_IN_MILLIS
    bitrateEstimate = bandwidthMeter.bitrateEstimate
    val now = SystemClock.elapsedRealtime()
    bitrateSamples.add(Pair(bitrateEstimate, (now - lastBitrateSampleMs)))

    // Time-weighted average of the sampled bitrates
    var totalWeightedBitrate = 0.0
    bitrateSamples.forEach { (bitrate, durationMs) ->
      val weight = durationMs / playbackStats.totalPlayTimeMs.toDouble()
      totalWeightedBitrate += bitrate * weight
    }

    var rebufferRatio = 0.0
    var rebufferFrequency = 0.0
    if (playbackStats.totalRebufferCount > 0) {
      rebufferRatio = playbackStats.totalRebufferTimeMs / playbackStats.totalPlayTimeMs.toDouble()
      rebufferFrequency = playbackStats.totalRebufferCount / totalPlaybackDurationHrs.toDouble()
    }

    // Copies the forwarder's stream information with these values replaced; -1 marks frame metrics
    // as unavailable without a player.
    val streamInfo = analyticsListener.streamInformation
      .copy(
        startupTimeMs = loadDurationMs,
        timeWeightedIndicatedBitRate = totalWeightedBitrate,
        stallWaitRatio = rebufferRatio,
        stallRate = rebufferFrequency,
        totalStallTimeMs = playbackStats.totalRebufferTimeMs,
        numberOfStalls = playbackStats.totalRebufferCount,
        videoFrameProcessingOffsetAverage = player?.averageVideoFrameOffsetUs() ?: -1,
        droppedToKeyframeCount = player?.droppedFrameCount() ?: -1
      )

    listener.onAuxiliaryEvent(PlayerAdapter.EV_AUX_STREAM_INFO_CHANGED, streamInfo)
  }

  /**
   * Does nothing until addRenderingView has found the subtitle view.
   */
  fun onCues(cues: List<Cue>) {
    subtitleView?.setCues(cues)
  }

  /**
   * Anything other than FILL or ZOOM maps to FIT, matching the getter's fallback.
   */
  private fun toResizeModeValue(resizeMode: ResizeMode): Int {
    return when (resizeMode) {
      ResizeMode.FILL -> AspectRatioFrameLayout.RESIZE_MODE_FILL
      ResizeMode.ZOOM -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
      else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
    }
  }

  private fun applyResizeMode(resizeMode: ResizeMode) {
    renderingView?.resizeMode = toResizeModeValue(resizeMode)
  }

  /**
   * Jumps to the default position when the live offset has grown to at least the window's length,
   * for example an offset of 130000 ms in a 120000 ms window. For items that are not live,
   * currentLiveOffset is C.TIME_UNSET, a large negative value, so nothing happens.
   */
  private fun seekToLiveEdgeIfNeeded(window: Timeline.Window) {
    player?.run {
      val maxOffsetReached = currentLiveOffset >= window.durationMs
      if (isCurrentMediaItemSeekable && maxOffsetReached) {
        logger.trace(MaxOffsetMessage)
        seekToDefaultPosition()
      }
    }
  }

  /**
   * The first play only records the current window. On a resume after pause, it checks for a
   * live-edge jump against the window saved before pausing when isWindowDurationStable allows,
   * then records the current window and clears paused. A play with no pause in between leaves the
   * window unchanged.
   */
  private fun updateWindow(player: ExoPlayer) {
    window?.let {
      if (paused) {
        if (isWindowDurationStable(player, it)) {
          seekToLiveEdgeIfNeeded(it)
        }

        window = getCurrentWindow(player)
        paused = false
      }
    } ?: run { window = getCurrentWindow(player) }
  }

  /**
   * With an ad request, returns the ads-wrapped source and attaches the player to the loader.
   * Without one, logs and returns the content source unchanged.
   */
  private suspend fun prepareAdsSource(
    adsLoader: AdsLoader,
    mediaSource: MediaSource,
  ): MediaSource {
    return adRequest?.let {
      buildAdsMediaSource(adsLoader, it, mediaSource).also {
        adsLoader.setPlayer(player)
      }
    } ?: mediaSource
      .apply {
        logger.trace(PlayingWithoutAdsMessage)
      }
  }

  /**
   * Overlay views are inflated first because OverlayAdViewProvider reads them. The same factory,
   * holding both providers, is passed to AdsMediaSource to build the ad media. The (content URL,
   * tag URL) pair is the ads id.
   */
  private suspend fun buildAdsMediaSource(
    adsLoader: AdsLoader,
    adRequest: AdRequest,
    contentMediaSource: MediaSource
  ): MediaSource {
    createAdOverlayViews()
    // Insert ad media source
    val adsLoaderProvider = AdsLoaderProviderImpl(this@ExoPlayerAdapter)
    val adViewProvider = OverlayAdViewProvider(
      this@ExoPlayerAdapter,
      adRequest.adOverlayUIScopes
    )

    mediaSourceFactory.apply {
      setAdsLoaderProvider(adsLoaderProvider)
      setAdViewProvider(adViewProvider)
    }

    return AdsMediaSource(contentMediaSource, DataSpec.Builder().setUri(adRequest.adTagUrl).build(), Pair(contentURL, adRequest.adTagUrl), mediaSourceFactory, adsLoader, adViewProvider)
  }

  /**
   * Runs on the main thread because it inflates views. adPlayerViews lists the ad overlay before
   * the plain overlay and skips any id the layout lacks.
   */
  private suspend fun createAdOverlayViews() {
    withContext(Dispatchers.Main) {
      val adsView = LayoutInflater.from(appContext)
        .inflate(R.layout.ad_rendering_view, rootFrame, false)
      overlayFrame = adsView.findViewById(R.id.exo_overlay)
      adOverlayFrame = adsView.findViewById(R.id.exo_ad_overlay)
      val adPlayerViews: MutableList<FrameLayout> = arrayListOf()
      adOverlayFrame?.let { adPlayerViews.add(it) }
      overlayFrame?.let { adPlayerViews.add(it) }

      this@ExoPlayerAdapter.adPlayerViews = adPlayerViews
    }
  }

  /**
   * Builds the DRM session manager first, using an empty license URL when none is set. It then
   * builds the media source with that manager, the retry policy and the connect and read timeouts.
   * The analytics forwarder gets the source's events on the main handler.
   */
  private fun createMediaSource(logger: Logger = this.logger): MediaSource {

    val drmSessionManager =
      createDrmSessionManager(
        contentURL,
        drmScheme,
        drmLicenseUrl ?: "",
        downloadID,
        listener,
        logger = logger,
        userAgent = userAgent
      )

    return createMediaSource(
      appContext,
      contentURL,
      downloadID,
      mediaType,
      userAgent,
      drmSessionManager,
      loadErrorPolicy,
      playbackProperties.preferredConnectTimeoutMs,
      playbackProperties.preferredReadTimeoutMs,
      logger = this.logger
    ).apply {
      addEventListener(handler, analyticsListener)
    }
  }

  fun setPlayerView(value: AspectRatioFrameLayout?) {
    renderingView = value
  }

  private fun postRenderingViewSetup() {
    handler.post { addRenderingView() }
  }

  /**
   * Inflates the rendering layout and stores it as renderingView, then connects the subtitle view
   * to the caption selector. It inserts a new SurfaceView at index 0 so it draws beneath the other
   * children, registers the forwarder for surface callbacks and tells the listener the view is
   * ready.
   */
  @SuppressLint("InflateParams")
  private fun addRenderingView() {
    LayoutInflater.from(appContext)
      .inflate(R.layout.exo_rendering_view, rootFrame, false)
      .let { it as AspectRatioFrameLayout }
      .also(::setPlayerView).run {
        renderingView?.run {
          subtitleView = findViewById(R.id.exo_subtitle_view)
          subtitleView?.let { captionSelector.attachSubtitleView(it) }

          this@ExoPlayerAdapter.layoutParams?.also { this.layoutParams = it }
          setBackgroundColor(Color.BLACK)

          val surfaceType = SurfaceView(appContext)
          surfaceView = surfaceType
          surfaceType.holder.addCallback(analyticsListener)
          addView(surfaceType, 0)

          // notify the listener that the player view is available.
          listener.onPlayerViewAvailable(this)
          logger.trace { "Playback properties: $playbackProperties" }
        }
      }
  }

  /**
   * Reverses addRenderingView: removes the surface, unregisters its callback and clears
   * renderingView.
   */
  private fun detachRenderingView() {
    renderingView?.removeView(surfaceView)

    surfaceView?.run {
      (this as SurfaceView).holder.removeCallback(analyticsListener)
      surfaceView = null
    }

    setPlayerView(null)
  }

  /**
   * Requires the config flag, the adapter's live flag and a dynamic current item; returns false
   * without a player.
   */
  private fun shouldMonitorLiveStream(): Boolean {
    return (playbackProperties.monitorLiveStream && isLive) && player?.isCurrentMediaItemDynamic ?: false
  }

  private fun seekContent(timeMs: Long) {
    player?.run {
      // Items that cannot be seeked are skipped with no seek events.
      if (isCurrentMediaItemSeekable) {
        seekPending = true
        seekTo(timeMs)
        listener.onEvent(PlayerAdapter.EV_PLAYBACK_SEEK_START)
        logger.trace(StartSeekingMessage)
      }
    }
  }

  /**
   * Removes any queued tick before posting, so only one tick chain runs. The first tick runs on a
   * later main-loop pass.
   */
  @Synchronized
  private fun restartPositionTimer() {
    stopPositionTimer()
    handler.post(positionTask)
  }

  @Synchronized
  private fun stopPositionTimer() {
    handler.removeCallbacks(positionTask)
  }

  /**
   * Limits checks to one per configured interval. For example, with 5000 ms and a last update at
   * 10000 ms, ticks at 11000 to 14000 ms are skipped and the tick at 15000 ms checks.
   */
  private fun updateLiveStreamMonitor() {
    liveStreamMonitor?.let {
      val time = SystemClock.elapsedRealtime()
      val interval = playbackProperties.liveStreamMonitorConfiguration.monitoringTimeIntervalMs
      if (time - it.lastUpdateTime >= interval) {
        it.lastUpdateTime = time
        it.checkLivePosition()
      }
    }
  }

  /**
   * Also resets the undetermined-text flag that the TEXT branch may set. Only the builder changes
   * until setParameters is called.
   */
  private fun clearTrackOverrides(trackType: TrackVariantInfo.Type) {
    trackParametersBuilder.setSelectUndeterminedTextLanguage(false)
    trackParametersBuilder.clearOverridesOfType(trackType.toTrackTypeCode())
  }

  /**
   * A format matches by mime type only if the variant's mime type is known and the renderer
   * reports that format as handled. It can also match by codecs when the variant has real codec
   * info. Each match replaces the type's overrides with one selecting every track of the group, so
   * the last matching group wins. Nothing happens before tracks are mapped.
   */
  private fun selectTrackOverride(trackType: TrackVariantInfo.Type, variant: TrackVariantInfo) {
    val hasCodecInfo = variant.codecs.isNotBlank() && variant.codecs != UNKNOWN.codecs
    val hasMimeInfo = variant.mimeType != UNKNOWN.mimeType

    // Overrides the track group holding a format that matches the variant's mime type or codecs.
    trackSelector.currentMappedTrackInfo?.also { mappedTracks ->
      val rendererTrackType = trackType.toTrackTypeCode()
      for (i in 0 until mappedTracks.rendererCount) {
        if (rendererTrackType == mappedTracks.getRendererType(i)) {
          mappedTracks.getTrackGroups(i).apply {
            for (k in 0 until length) {
              get(k).apply {
                for (j in 0 until length) {
                  val format = getFormat(j)
                  val isMimeMatched = hasMimeInfo &&
                      ((mappedTracks.getTrackSupport(i, k, j) == C.FORMAT_HANDLED) && (variant.mimeType == format.sampleMimeType))

                  if (isMimeMatched || (hasCodecInfo && variant.codecs == format.codecs)) {
                    logger.info(FormatOverrideMessage(format))
                    trackParametersBuilder
                      .clearOverridesOfType(rendererTrackType)
                      .addOverride(TrackSelectionOverride(get(k), (0 until get(k).length).toList()))
                  }
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * A task that periodically reports the adapter's playback position and state.
   *
   * @param handler The handler used to report the playback position.
   * @param adapter The adapter whose position and state are reported.
   * @param intervalMs The time between position reporting, in milliseconds.
   */
  private class PositionUpdateTask(
    handler: Handler,
    adapter: ExoPlayerAdapter,
    private val intervalMs: Long
  ) : Runnable {

    /**
     * With weak references, the adapter and handler can be collected while a tick is queued, and a
     * cleared handler ends the chain.
     */
    private val handlerReference = WeakReference(handler)
    private val adapterReference = WeakReference(adapter)

    /**
     * Position is reported before state, so a pending post-ad seek is applied after that tick's
     * progress event.
     */
    override fun run() {
      adapterReference.get()?.reportPlaybackPosition()

      adapterReference.get()?.reportPlaybackState()

      handlerReference.get()?.postDelayed(this, intervalMs)
    }
  }

  private companion object {
    @Suppress("MagicNumber")
    private const val HOUR_IN_MILLIS: Double = 3600 * 1000.0
  }
}
