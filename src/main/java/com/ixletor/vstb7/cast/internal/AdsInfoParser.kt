package com.ixletor.vstb7.cast.internal

import com.google.android.gms.cast.AdBreakInfo
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.media.RemoteMediaClient

/**
 * Implementation of [RemoteMediaClient.ParseAdsInfoCallback].
 */
internal class AdsInfoParser: RemoteMediaClient.ParseAdsInfoCallback {
    override fun parseAdBreaksFromMediaStatus(mediaStatus: MediaStatus): MutableList<AdBreakInfo> {
        // No media info or no ad breaks yields an empty list.
        return mediaStatus.mediaInfo?.adBreaks ?: mutableListOf()
    }

    override fun parseIsPlayingAdFromMediaStatus(mediaStatus: MediaStatus): Boolean {
        return mediaStatus.isPlayingAd
    }
}
