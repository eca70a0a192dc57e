/*
 * Helpers that bridge the player's own models and ExoPlayer or Android media APIs: track-type and
 * ad-overlay mappings, checks on the current live window, and decoder capability lookups. Each
 * function is stateless and reads only its arguments, the player's current timeline or the device
 * codec lists, so they can be called in any order. The decoder helpers are complementary: one asks
 * the device codec list for its software-only flag, and the other classifies a decoder name by
 * prefix alone.
 */
package com.ixletor.vstb7.player.internal.analytics.info

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil
import com.google.android.exoplayer2.ui.AdOverlayInfo
import com.ixletor.vstb7.player.ad.AdOverlayUIScope
import com.ixletor.vstb7.player.internal.analytics.ExoLogger
import com.ixletor.vstb7.player.model.CodecMimeType
import com.ixletor.vstb7.player.model.TrackVariantInfo
import java.util.concurrent.TimeUnit

/**
 * Converts the track category into ExoPlayer's C.TRACK_TYPE_* code; every enum value maps one to
 * one.
 */
fun TrackVariantInfo.Type.toTrackTypeCode(): Int = when (this) {
    TrackVariantInfo.Type.AUDIO -> C.TRACK_TYPE_AUDIO
    TrackVariantInfo.Type.VIDEO -> C.TRACK_TYPE_VIDEO
    TrackVariantInfo.Type.TEXT -> C.TRACK_TYPE_TEXT
    TrackVariantInfo.Type.UNKNOWN -> C.TRACK_TYPE_UNKNOWN
}

/**
 * Returns true only for a live, dynamic item whose current window length equals the given window's
 * length in whole seconds; e.g. 30999 ms and 30000 ms both truncate to 30 s and count as stable.
 */
fun isWindowDurationStable(exoPlayer: ExoPlayer, latestWindow: Timeline.Window): Boolean {
    if (!exoPlayer.isCurrentMediaItemLive || !exoPlayer.isCurrentMediaItemDynamic) return false
    val timeline = exoPlayer.currentTimeline
    if (timeline.isEmpty) return false
    // A fresh Window is filled each call, so the comparison never reads a window object that the
    // caller is still holding.
    val currentWindow = timeline.getWindow(exoPlayer.currentMediaItemIndex, Timeline.Window())
    ExoLogger.getLogger().trace { "Current window duration: ${currentWindow.durationMs}"}
    ExoLogger.getLogger().trace { "Latest window duration: ${latestWindow.durationMs}"}
    return TimeUnit.MILLISECONDS.toSeconds(currentWindow.durationMs) == TimeUnit.MILLISECONDS.toSeconds(latestWindow.durationMs)
}

/**
 * Asks for the preferred secure decoder (second argument true) for the MIME type, honouring the
 * tunneling requirement; returns -1 when no decoder or no capabilities are reported, and can throw
 * DecoderQueryException.
 */
@Throws(MediaCodecUtil.DecoderQueryException::class)
fun getMaxInstances(codecMimeType: CodecMimeType, requiresTunnelingDecoder: Boolean): Int {
    return MediaCodecUtil.getDecoderInfo(codecMimeType.mimeType, true, requiresTunnelingDecoder)?.let { it.capabilities?.maxSupportedInstances } ?: -1
}

/**
 * Scans every codec on the device, encoders included, and returns the software-only flag of the
 * first one whose canonical name matches exactly, case-sensitively; returns false if there is no
 * match.
 */
fun isSoftwareOnlyDecoder(decoderName: String): Boolean {
    val codecList = MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos
    for (mediaCodec in codecList) {
        if (decoderName == mediaCodec.canonicalName) {
            return mediaCodec.isSoftwareOnly
        }
    }
    return false
}

fun isKnownSoftwareDecoder(decoderName: String): Boolean {
    // "&&" binds tighter than "||", so "omx.sec." names count only with ".sw.". Any name starting
    // "arc." is never software, and any name outside the "omx."/"c2." families always is. All
    // checks ignore case.
    return !decoderName.startsWith("arc.", true)
            && (decoderName.startsWith("omx.google.", true)
            || decoderName.startsWith("omx.ffmpeg.", true)
            || decoderName.startsWith("omx.sec.", true) && decoderName.contains(".sw.", true)
            || decoderName.equals("omx.qcom.video.decoder.hevcswvdec", true)
            || decoderName.startsWith("c2.android.", true)
            || decoderName.startsWith("c2.google.", true)
            || !decoderName.startsWith("omx.", true) && !decoderName.startsWith("c2.", true))
}

/**
 * Returns null for an empty timeline; otherwise returns a newly filled window for the current
 * media item index.
 */
fun getCurrentWindow(player: ExoPlayer): Timeline.Window? {
    val timeline = player.currentTimeline
    return if (timeline.isEmpty) null else timeline.getWindow(player.currentMediaItemIndex, Timeline.Window())
}

// The four UI scopes map to the overlay purposes controls, close ad, other, not visible; any other scope falls back to other
fun AdOverlayUIScope.toAdOverlayInfo(): AdOverlayInfo {
    // Every branch wraps the same scope view, and only the overlay purpose differs between them.
    return when (this.uiScope) {
        AdOverlayUIScope.PLAYBACK_CONTROLS_UI_SCOPE -> {
            return AdOverlayInfo(this.view, AdOverlayInfo.PURPOSE_CONTROLS)
        }
        AdOverlayUIScope.CLOSE_AD_UI_SCOPE -> {
            return AdOverlayInfo(this.view, AdOverlayInfo.PURPOSE_CLOSE_AD)
        }
        AdOverlayUIScope.OTHER_UI_SCOPE -> {
            return AdOverlayInfo(this.view, AdOverlayInfo.PURPOSE_OTHER)
        }
        AdOverlayUIScope.NOT_VISIBLE_UI_SCOPE -> {
            return AdOverlayInfo(this.view, AdOverlayInfo.PURPOSE_NOT_VISIBLE)
        }
        else -> {
            return AdOverlayInfo(this.view, AdOverlayInfo.PURPOSE_OTHER)
        }
    }
}
