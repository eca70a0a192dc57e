/*
 * Turns ExoPlayer analytics, player, surface-holder and texture-view callbacks into snapshot
 * objects and passes them to PlayerAdapter.Listener through onAuxiliaryEvent. Stream and network
 * state live in two immutable data objects. Each update copies the current one, emits the copy,
 * then stores it, so fields not touched by a callback carry over from earlier events. The adapter
 * is only reachable through a weak reference, and handlers that need it do nothing once it has
 * been collected. Surface-holder callbacks attach a valid Surface to the adapter and detach it
 * with null.
 */
package com.ixletor.vstb7.player.internal.analytics

import android.view.SurfaceHolder
import android.view.TextureView
import android.graphics.SurfaceTexture
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.decoder.DecoderCounters
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.metadata.emsg.EventMessage
import com.google.android.exoplayer2.metadata.id3.BinaryFrame
import com.google.android.exoplayer2.source.LoadEventInfo
import com.google.android.exoplayer2.source.MediaLoadData
import com.google.android.exoplayer2.source.MediaSourceEventListener
import com.google.android.exoplayer2.text.Cue
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoSize
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.PlayerAdapter
import com.ixletor.vstb7.player.info.playback.DecoderInfo
import com.ixletor.vstb7.player.info.playback.MetaTag
import com.ixletor.vstb7.player.info.playback.MetadataInformation
import com.ixletor.vstb7.player.info.playback.NetworkInformation
import com.ixletor.vstb7.player.info.playback.StreamInformation
import com.ixletor.vstb7.player.info.playback.VideoResolution
import com.ixletor.vstb7.player.internal.exo.metadata.BinaryMetaTag
import com.ixletor.vstb7.player.internal.exo.metadata.EventMessageMetaTag
import com.ixletor.vstb7.player.internal.analytics.info.decoderCodecType
import com.ixletor.vstb7.player.internal.analytics.info.decoderCodecTypeChecked
import com.ixletor.vstb7.player.internal.analytics.info.toBufferedRange
import com.ixletor.vstb7.player.model.TrackVariantInfo
import java.io.IOException
import java.lang.ref.WeakReference

/**
 * Implements several listener interfaces so one instance can serve as the callback for each; the
 * constructor's adapter is kept only through adapterRef, never as a strong field.
 */
internal class AnalyticsForwarder(
    exoPlayerAdapter: ExoPlayerAdapter,
    private val logger: Logger,
    private val listener: PlayerAdapter.Listener
) : MediaSourceEventListener,
    Player.Listener,
    SurfaceHolder.Callback,
    TextureView.SurfaceTextureListener,
    AnalyticsListener {

    /**
     * A WeakReference does not keep the adapter reachable, so this forwarder does not extend the
     * adapter's lifetime.
     */
    private val adapterRef: WeakReference<ExoPlayerAdapter> = WeakReference(exoPlayerAdapter)
    /**
     * Re-reads the reference on every access, so two reads can differ. Handlers copy it into a
     * local once (as in onAudioDecoderInitialized and onLoadCompleted) to act on one consistent
     * value.
     */
    private val adapter: ExoPlayerAdapter?
        get() = adapterRef.get()

    /**
     * Private and starts from the default constructor; onLoadCompleted is the only handler that
     * replaces it.
     */
    private var networkInformation: NetworkInformation = NetworkInformation()
    /**
     * Readable from outside but only replaced here. Handlers emit the new copy before assigning
     * it, so a listener that reads this property during onAuxiliaryEvent still sees the previous
     * snapshot.
     */
    var streamInformation: StreamInformation = StreamInformation()
        private set

    ////////////////////
    // AnalyticsListener
    override fun onAudioCodecError(eventTime: AnalyticsListener.EventTime, audioCodecError: Exception) {
        logger.trace { "onAudioCodecError**************: $audioCodecError}" }
    }

    override fun onAudioDecoderInitialized(
        eventTime: AnalyticsListener.EventTime,
        decoderName: String,
        initializationDurationMs: Long,
        currentPosition: Long
    ) {
        logger.trace { "enter" }

        // If the adapter is gone, no decoder info is recorded and no event is sent.
        val adapter = this.adapter ?: return
        val decoderCodecType = adapter.decoderCodecType(decoderName)
        val audioDecoder = DecoderInfo(
            codecName = decoderName,
            codecType = decoderCodecType
        )
        // The copy changes only audioDecoderInfo and keeps the video decoder, resolution, drop
        // counts and buffered range.
        val streamInfo = this.streamInformation.copy(audioDecoderInfo = audioDecoder)
        listener.onAuxiliaryEvent(PlayerAdapter.EV_AUX_STREAM_INFO_CHANGED, streamInfo)
        this.streamInformation = streamInfo
    }

    override fun onAudioDisabled(eventTime: AnalyticsListener.EventTime, decoderCounters: DecoderCounters) {
        logger.trace { "enter" }
    }

    override fun onAudioEnabled(eventTime: AnalyticsListener.EventTime, decoderCounters: DecoderCounters) {
        logger.trace { "enter" }
    }

    override fun onAudioInputFormatChanged(eventTime: AnalyticsListener.EventTime, format: Format) {
        logger.trace { "enter" }
        logger.trace { "audio_variant_changed ${TrackVariantInfo.Type.AUDIO} format: ${Format.toLogString(format)}" }
        // Re-sends the current snapshot unchanged; the new format is only logged, not stored.
        listener.onAuxiliaryEvent(PlayerAdapter.EV_AUX_STREAM_INFO_CHANGED, streamInformation)
    }

    override fun onAudioUnderrun(
        eventTime: AnalyticsListener.EventTime,
        bufferSize: Int,
        bufferSizeMs: Long,
        elapsedSinceLastFeedMs: Long
    ) {
        logger.trace { "enter" }
    }

    override fun onCues(cues: List<Cue>) {
        // Cues are dropped when the adapter has been collected.
        adapter?.onCues(cues)

    }

    override fun onDownstreamFormatChanged(eventTime: AnalyticsListener.EventTime, mediaLoadData: MediaLoadData) {
        logger.trace { "enter type: ${mediaLoadData.trackType} format: ${Format.toLogString(mediaLoadData.trackFormat)}" }
    }

    override fun onDroppedVideoFrames(eventTime: AnalyticsListener.EventTime, droppedFrames: Int, elapsedMs: Long) {
        logger.trace { "enter" }
        // The adapter itself is not used below, but no count is added while it is missing.
        adapter ?: return
        // Both drop fields add this callback's count to their totals.
        val streamInfo = this.streamInformation.copy(
            droppedDecodedFrameCount = this.streamInformation.droppedDecodedFrameCount + droppedFrames,
            droppedDisplayableFrameCount = this.streamInformation.droppedDisplayableFrameCount + droppedFrames
        )
        // Worked case: with both totals at 3 and droppedFrames of 2, both fields become 5 in the
        // emitted and stored snapshot.
        this.listener.onAuxiliaryEvent(PlayerAdapter.EV_AUX_STREAM_INFO_CHANGED, streamInfo)
        this.streamInformation = streamInfo
    }

    override fun onLoadCanceled(
        eventTime: AnalyticsListener.EventTime,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData
    ) {
        logger.trace { "enter" }
    }

    override fun onLoadCompleted(
        eventTime: AnalyticsListener.EventTime,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData
    ) {
        logger.trace { "enter" }
        val adapter = adapter ?: return

        // The buffered range is taken from the adapter at each completed load, not from the load
        // data.
        val bufferedRange = adapter.toBufferedRange()
        // Float frame rate truncates toward zero, so 29.97 gives 29. A null trackFormat gives -1,
        // and ExoPlayer's no-value rate (-1f) also converts to -1.
        val frameRate = mediaLoadData.trackFormat?.frameRate?.toInt() ?: -1
        // Reads the same frameRate source as the line above, so both stored rates are always
        // equal.
        val nominalFrameRate = mediaLoadData.trackFormat?.frameRate?.toInt() ?: -1
        val streamInfo = streamInformation.copy(
            bufferedRange = bufferedRange,
            decodedFrameRate = frameRate,
            displayedFrameRate = nominalFrameRate
        )
        listener.onAuxiliaryEvent(PlayerAdapter.EV_AUX_STREAM_INFO_CHANGED, streamInfo)
        streamInformation = streamInfo

        // bytesLoaded is a Long, so the bit count is computed in Long before the division.
        val bits = loadEventInfo.bytesLoaded * 8
        val seconds = loadEventInfo.loadDurationMs / 1000.0

        // A zero duration would make Double division yield Infinity, so that case reports 0.
        // Worked case: 500,000 bytes in 2,000 ms gives 4,000,000 / 2.0 = 2,000,000 bits/sec.
        // Kotlin's toInt clamps results above Int.MAX_VALUE.
        val bitsPerSecond = when (seconds) {
            0.0 -> 0
            else -> (bits / seconds).toInt()
        }

        logger.trace { "Observed Bandwidth:${bitsPerSecond} bits/sec" }

        // ExoPlayer's BandwidthMeter reports its running estimate in bits per second, so it can be
        // compared directly with the observed value.
        val bandwidthMeter = adapter.bandwidthMeter
        val estimatedBitrate = bandwidthMeter.bitrateEstimate
        // Missing format fields fall back to "UNKNOWN" or -1 so the network snapshot never holds
        // nulls for them.
        val info = networkInformation.copy(
            dataSpec = loadEventInfo.dataSpec.uri.toString(),
            observedBandwidth = bitsPerSecond,
            bandwidthEstimate = estimatedBitrate,
            formatId = mediaLoadData.trackFormat?.id ?: "UNKNOWN",
            formatBitrate = mediaLoadData.trackFormat?.bitrate ?: -1,
            mediaStartTimeMs = mediaLoadData.mediaStartTimeMs,
            elapsedRealtimeMs = loadEventInfo.elapsedRealtimeMs,
            bytesLoaded = loadEventInfo.bytesLoaded,
            formatAverageBitrate = mediaLoadData.trackFormat?.averageBitrate ?: -1,
            formatPeakBitrate = mediaLoadData.trackFormat?.peakBitrate ?: -1
        )
        // The network event follows the stream event for the same load, and the field is updated
        // after the listener is called.
        listener.onAuxiliaryEvent(PlayerAdapter.EV_AUX_NETWORK_INFO_CHANGED, info)
        networkInformation = info


    }

    override fun onLoadError(
        eventTime: AnalyticsListener.EventTime,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData,
        error: IOException,
        wasCanceled: Boolean
    ) {
        logger.trace { "enter" }
    }

    override fun onLoadStarted(
        eventTime: AnalyticsListener.EventTime,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData
    ) {
        logger.trace { "enter" }
    }

    override fun onMetadata(eventTime: AnalyticsListener.EventTime, metadata: Metadata) {
        logger.trace { metadata.toString() }

        // Only BinaryFrame and EventMessage entries are wrapped, kept in their original order;
        // every other entry type is skipped silently.
        var mappedMetaTags = mutableListOf<MetaTag>()
        // takeIf skips the loop when the metadata has no entries, which leaves the list empty and
        // sends no event.
        metadata.length().takeIf { it > 0 }?.let { length ->
            (0 until length).forEach { index ->
                when (val meta = metadata.get(index)) {
                    is BinaryFrame -> BinaryMetaTag(meta).also {
                        mappedMetaTags.add(it)
                    }
                    is EventMessage -> EventMessageMetaTag(meta).also {
                        mappedMetaTags.add(it)
                    }
                    else -> null
                }
            }
        }
        // EV_AUX_METADATA_INFO_CHANGED fires only when at least one entry was mapped.
        if (mappedMetaTags.isNotEmpty()) {
            // This local shadows the metadata parameter for the rest of the block.
            val metadata = MetadataInformation(mappedMetaTags)
            listener.onAuxiliaryEvent(PlayerAdapter.EV_AUX_METADATA_INFO_CHANGED, metadata)
        }
    }

    override fun onRenderedFirstFrame(eventTime: AnalyticsListener.EventTime, surface: Any, renderTimeMs: Long) {
        logger.trace { "enter" }
        // Sent without a payload; the surface and render time are not forwarded.
        listener.onAuxiliaryEvent(PlayerAdapter.EV_AUX_RENDERED_FIRST_FRAME)
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        logger.trace { "enter" }
    }

    /**
     * Returning false tells TextureView not to release the SurfaceTexture itself, so whoever
     * supplied it must release it.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        return false
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        logger.trace { "enter" }
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        logger.trace { "enter" }
    }

    override fun onUpstreamDiscarded(eventTime: AnalyticsListener.EventTime, mediaLoadData: MediaLoadData) {
        logger.trace { "enter" }
    }

    override fun onVideoCodecError(eventTime: AnalyticsListener.EventTime, videoCodecError: Exception) {
        logger.trace { "onVideoCodecError**************: $videoCodecError}" }
    }

    override fun onVideoDecoderInitialized(
        eventTime: AnalyticsListener.EventTime,
        decoderName: String,
        initializationDurationMs: Long,
        initializedTimestampMs: Long
    ) {
        logger.trace { "enter" }
        val adapter = this.adapter ?: return
        // On API 29 and above the checked lookup is used; older releases use the plain lookup.
        val decoderCodecType = if (Util.SDK_INT >= 29) adapter.decoderCodecTypeChecked(
                decoderName
        ) else adapter.decoderCodecType(decoderName)
        val videoDecoder = DecoderInfo(
            codecName = decoderName,
            codecType = decoderCodecType
        )
        val streamInfo = streamInformation.copy(
            videoDecoderInfo = videoDecoder
        )
        listener.onAuxiliaryEvent(PlayerAdapter.EV_AUX_STREAM_INFO_CHANGED, streamInfo)
        streamInformation = streamInfo
    }

    override fun onVideoDisabled(eventTime: AnalyticsListener.EventTime, decoderCounters: DecoderCounters) {
        logger.trace { "enter" }
    }

    override fun onVideoEnabled(eventTime: AnalyticsListener.EventTime, decoderCounters: DecoderCounters) {
        logger.trace { "enter" }
    }

    override fun onVideoFrameProcessingOffset(eventTime: AnalyticsListener.EventTime, totalProcessingOffsetUs: Long, frameCount: Int) {
        logger.trace { "onVideoFrameProcessingOffset************** totalProcessingOffsetUs: ${totalProcessingOffsetUs} - frameCount: ${frameCount}" }
    }

    override fun onVideoInputFormatChanged(eventTime: AnalyticsListener.EventTime, format: Format) {
        logger.trace { "video_variant_changed ${TrackVariantInfo.Type.VIDEO} format: ${Format.toLogString(format)}" }
        // ExoPlayer uses -1 for unknown width or height, and such values pass into the resolution
        // unchanged.
        val resolution = VideoResolution(
            width = format.width,
            height = format.height
        )
        val streamInfo = this.streamInformation.copy(
                videoResolution = resolution
        )
        this.listener.onAuxiliaryEvent(PlayerAdapter.EV_AUX_STREAM_INFO_CHANGED, streamInfo)
        this.streamInformation = streamInfo
        // Unlike the other stream updates, this handler does not need the adapter to emit. Only
        // the bitrate sample is skipped when the adapter is gone, and an unknown bitrate (-1) is
        // passed through as is.
        adapter?.recordBitrateSample(format.bitrate.toLong())
    }

    override fun onVideoSizeChanged(eventTime: AnalyticsListener.EventTime, videoSize: VideoSize) {
        val height = videoSize.height
        val width = videoSize.width
        val pixelWidthHeightRatio = videoSize.pixelWidthHeightRatio
        var videoAspectRatio = 1f
        // A zero dimension leaves the ratio at 1 to avoid dividing by zero. Worked case: 1440x1080
        // with pixel ratio 1.3333 gives 1920 / 1080, about 1.78.
        if (height != 0 && width != 0) {
            videoAspectRatio = (width * pixelWidthHeightRatio) / height
        }
        logger.trace { "videoAspectRatio = $videoAspectRatio" }
        // Only the view gets the computed ratio, and nothing is set when the adapter or its
        // renderingView is null.
        this.adapter?.renderingView?.setAspectRatio(videoAspectRatio)

        // The listener receives the raw width, height and pixel ratio rather than the computed
        // display ratio.
        this.listener.onAuxiliaryEvent(PlayerAdapter.EV_AUX_VIDEO_SIZE_CHANGED, com.ixletor.vstb7.player.model.VideoSize(videoSize.width, videoSize.height, videoSize.pixelWidthHeightRatio))
    }

    override fun onVolumeChanged(eventTime: AnalyticsListener.EventTime, volume: Float) {
        // The volume value is forwarded unchanged as the event payload.
        this.listener.onAuxiliaryEvent(PlayerAdapter.EV_AUX_AUDIO_VOLUME_CHANGED, volume)
    }

    ////////////////////
    // SurfaceHolder.Callback
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        logger.trace { "enter" }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        adapter ?: return
        // The let binds one non-null adapter for the block, even though the property is read again
        // after the early return.
        adapter?.let {
            val surface = holder.surface
            // An invalid surface is ignored, so whatever surface the adapter already had stays in
            // place.
            if( surface.isValid() ) {
                it.setVideoSurface(surface)
            }
        }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        adapter ?: return
        // Passing null detaches the surface from the adapter before the holder's surface goes
        // away.
        adapter?.setVideoSurface(null)

    }
}
