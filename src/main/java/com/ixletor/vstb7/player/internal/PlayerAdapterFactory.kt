/*
 * Builds an ExoPlayerAdapter from stream, DRM, download, app-context and playback settings,
 * passing each argument through unchanged. The factory holds no state, so every call returns a new
 * adapter.
 */
package com.ixletor.vstb7.player.internal

import android.content.Context
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.PlayerAdapter
import com.ixletor.vstb7.player.internal.analytics.ExoPlayerAdapter
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.player.model.PlaybackProperties

internal class PlayerAdapterFactory {
    /**
     * The two branches differ only in whether the logger argument is passed. Both constructor
     * calls must keep the same parameter order, so a change to ExoPlayerAdapter's parameters needs
     * to be applied in both places.
     */
    fun createPlayerAdapter(
        contentURL: String,
        mediaType: MediaType,
        contentSegmentURL: String?,
        drmScheme: DRMScheme,
        downloadID: String,
        appContext: Context,
        userAgent: String,
        playbackProperties: PlaybackProperties,
        listener: PlayerAdapter.Listener,
        logger: Logger?
    ): PlayerAdapter {
        // Without a logger the adapter falls back to its own default
        return if (logger != null) {
            ExoPlayerAdapter(
                contentURL,
                mediaType,
                contentSegmentURL,
                drmScheme,
                downloadID,
                appContext,
                userAgent,
                playbackProperties,
                listener,
                logger
            )
        } else {
            ExoPlayerAdapter(
                contentURL,
                mediaType,
                contentSegmentURL,
                drmScheme,
                downloadID,
                appContext,
                userAgent,
                playbackProperties,
                listener
            )
        }
    }
}
