/*
 * Builds ExoPlayer media sources and DRM session managers for a content URL, and prefers a locally
 * completed download when there is one. createMediaSource and createDrmSessionManager each look up
 * the download by ID through findCompletedDownload. That function returns a download only when the
 * download manager is initialized and the download is COMPLETED. When one is found, media bytes
 * come through a cache-backed data source with HTTP as its upstream, the item is limited to the
 * download's stream keys, and the DRM manager switches to the download's offline key set.
 * Otherwise everything loads over HTTP.
 */
package com.ixletor.vstb7.player.internal.analytics.info

import android.content.Context
import android.net.Uri
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager
import com.google.android.exoplayer2.drm.DrmSessionManager
import com.google.android.exoplayer2.drm.FrameworkMediaDrm
import com.google.android.exoplayer2.drm.UnsupportedDrmException
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.drm.DRMDelegate
import com.ixletor.vstb7.player.internal.drm.LicenseDrmCallback
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.player.offline.DownloadManager
import com.ixletor.vstb7.player.offline.internal.exo.ExoDownload
import com.ixletor.vstb7.player.offline.internal.exo.ExoDownloadManagerAdapter
import com.ixletor.vstb7.player.offline.model.DownloadState
import org.json.JSONException
import java.util.UUID

/**
 * Create a [MediaSource] for [contentURL] of the given [mediaType].
 *
 * Reads from the download cache when a completed download matches [downloadID].
 */
internal fun createMediaSource(
    appContext: Context,
    contentURL: String,
    downloadID: String,
    mediaType: MediaType,
    userAgent: String,
    drmSessionManager: DefaultDrmSessionManager?,
    loadErrorHandlingPolicy: LoadErrorHandlingPolicy,
    httpTimeoutLimitMs: Int,
    readTimeoutMs: Int,
    downloadManagerAdapter: ExoDownloadManagerAdapter? = DownloadManager.getInstance() as? ExoDownloadManagerAdapter,
    logger: Logger
): MediaSource {
    // The connect and read timeouts apply to every HTTP request, including those made as the cache
    // source's upstream.
    val httpDataSourceFactory = DefaultHttpDataSource.Factory()
        .setUserAgent(userAgent)
        .setConnectTimeoutMs(httpTimeoutLimitMs)
        .setReadTimeoutMs(readTimeoutMs)

    // Looked up once and reused for both the data source choice and the stream keys below, so both
    // describe the same download.
    val completedDownload = findCompletedDownload(downloadID, downloadManagerAdapter, logger)

    val dataSourceFactory = createDataSourceFactory(
        appContext,
        downloadManagerAdapter,
        completedDownload,
        httpDataSourceFactory,
        logger
    )
    // Wrapping in DefaultDataSource lets URIs with local schemes such as file or asset skip the
    // network factory; manifests and media segments get separate factories built the same way.
    val mediaDSFactory = DefaultDataSource.Factory(
        appContext,
        dataSourceFactory
    )

    val dataSourceForManifests = DefaultDataSource.Factory(appContext, dataSourceFactory)

    // The when covers every MediaType, so a new type needs a new branch here; DASH and
    // SmoothStreaming take a chunk source for segments plus the manifest factory, while HLS and
    // progressive take one factory.
    val mediaSourceFactory = when (mediaType) {
        MediaType.DASH -> DashMediaSource.Factory(
            DefaultDashChunkSource.Factory(mediaDSFactory),
            dataSourceForManifests
        ).setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
        MediaType.HLS -> HlsMediaSource.Factory(mediaDSFactory)
            .setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
        MediaType.SMOOTH_STREAMING -> SsMediaSource.Factory(
            DefaultSsChunkSource.Factory(mediaDSFactory),
            dataSourceForManifests
        ).setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
        MediaType.OTHER -> ProgressiveMediaSource.Factory(mediaDSFactory)
            .setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
    }
    // Without a manager, the factory keeps its own DRM handling.
    if (drmSessionManager != null) {
        mediaSourceFactory
            .setDrmSessionManagerProvider { drmSessionManager.asDrmSessionManager(it) }
    }

    val mediaItemBuilder = MediaItem.Builder()
        .setUri(Uri.parse(contentURL))
    // The stream keys limit playback to the tracks that were downloaded.
    if (completedDownload != null) {
        mediaItemBuilder.setStreamKeys(completedDownload.download.request.streamKeys)
    }
    val mediaItem = mediaItemBuilder.build()

    return mediaSourceFactory.createMediaSource(mediaItem)
}

/**
 * Picks the cache only when both the adapter and a completed download exist; any other combination
 * returns the plain HTTP factory.
 */
private fun createDataSourceFactory(
    context: Context,
    downloadManagerAdapter: ExoDownloadManagerAdapter?,
    completedDownload: ExoDownload?,
    httpDataSourceFactory: DataSource.Factory,
    logger: Logger
): DataSource.Factory {
    return if (downloadManagerAdapter != null && completedDownload != null) {
        logger.info(CacheSourceLogMessage)

        val cacheDataSourceFactory = CacheDataSource.Factory()
            .apply {
                // Reads from the download manager's cache, the same cache that downloads are
                // written to.
                this.setCache(downloadManagerAdapter.cache)
                setUpstreamDataSourceFactory(
                    DefaultDataSource.Factory(
                        context,
                        httpDataSourceFactory
                    )
                )
                // fall back to the upstream source when the cache cannot be read
                setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
            }
        cacheDataSourceFactory
    } else {
        logger.info(HttpSourceLogMessage)
        httpDataSourceFactory
    }
}

/**
 * Create a new [DefaultDrmSessionManager] with the given attributes
 *
 * Return null if the [drmScheme] has no [UUID]
 *
 * Return null and log an error if an [UnsupportedDrmException] is thrown
 */
internal fun createDrmSessionManager(
    contentURL: String,
    drmScheme: DRMScheme,
    licenseURL: String,
    downloadID: String,
    drmRequestDelegate: DRMDelegate,
    downloadManagerAdapter: ExoDownloadManagerAdapter? = DownloadManager.getInstance() as? ExoDownloadManagerAdapter,
    logger: Logger,
    userAgent: String = "NexGenExoPlayer"
): DefaultDrmSessionManager? {
    // Returns null for DRMScheme.NONE, because toUuid gives no UUID, and on an
    // UnsupportedDrmException, which is logged.
    return try {
        drmScheme
            .toUuid()
            ?.let {
                val mediaDataSourceFactory = DefaultHttpDataSource.Factory()
                    .setUserAgent(userAgent)

                val drmCallback = LicenseDrmCallback(contentURL, licenseURL, mediaDataSourceFactory, drmRequestDelegate)
                // One session at a time; clear samples play before keys arrive, and DRM sessions
                // are also used for clear video and audio tracks.
                val drmSessionManager = DefaultDrmSessionManager.Builder()
                    .setUuidAndExoMediaDrmProvider(it, FrameworkMediaDrm.DEFAULT_PROVIDER)
                    .setMultiSession(false)
                    .setPlayClearSamplesWithoutKeys(true)
                    .setUseDrmSessionsForClearContent(
                        C.TRACK_TYPE_VIDEO,
                        C.TRACK_TYPE_AUDIO
                    )
                    .build(drmCallback)

                // a completed download with stored keys plays with its offline key set
                if (downloadManagerAdapter != null) {
                    val completedDownload = findCompletedDownload(downloadID, downloadManagerAdapter, logger)
                    if (completedDownload != null) {
                        // An empty key set counts as no offline license, so the manager keeps
                        // fetching licenses through drmCallback.
                        completedDownload.offlineKeySet.takeIf { keySet -> keySet.isNotEmpty() }?.also { keyIDS ->
                            logger.debug(DrmSessionLogMessage)
                            // The mode is set right after build, before the player has acquired
                            // any session from this manager.
                            drmSessionManager.setMode(DRM_MODE, keyIDS)
                        }
                    }
                }
                drmSessionManager
            }
    } catch (e: UnsupportedDrmException) {
        logger.error { "$e" }
        null
    }
}

/**
 * Returns the download whose ID equals downloadId only when its state is COMPLETED; an unknown ID,
 * an unfinished download, a null or uninitialized adapter, or a JSONException while reading the
 * list all give null.
 */
private fun findCompletedDownload(downloadId: String, downloadManagerAdapter: ExoDownloadManagerAdapter?, logger: Logger): ExoDownload? {
    return try {
        if (downloadManagerAdapter != null && downloadManagerAdapter.isInitialized) {
            downloadManagerAdapter.allDownloads.find {
                it.id == downloadId
            }.let {
                if (it != null) {
                    if (it.state == DownloadState.COMPLETED) {
                        it as ExoDownload
                    } else null
                } else null
            }
        } else {
            // The message shows null when there is no adapter and false when the adapter is not
            // yet initialized.
            logger.warn { "downloadManager not in proper state : " + downloadManagerAdapter?.isInitialized }
            null
        }
    } catch (e: JSONException) {
        logger.error(DownloadParseErrorMessage)
        null
    }
}

/**
 * Maps each scheme to ExoPlayer's DRM system UUID; NONE maps to null, which makes
 * createDrmSessionManager return null.
 */
private fun DRMScheme.toUuid(): UUID? = when (this) {
    DRMScheme.WIDEVINE -> C.WIDEVINE_UUID
    DRMScheme.PLAYREADY -> C.PLAYREADY_UUID
    DRMScheme.CLEARKEY -> C.CLEARKEY_UUID
    DRMScheme.NONE -> null
}

/**
 * Provides the same [DrmSessionManager] for every [MediaItem].
 */
private fun DefaultDrmSessionManager.asDrmSessionManager(mediaItem: MediaItem): DrmSessionManager {
    // The media item is ignored, so every item shares this one manager and its mode.
    return this
}

/**
 * Playback mode; when given a key set ID, the manager uses the stored offline license.
 */
private const val DRM_MODE = DefaultDrmSessionManager.MODE_PLAYBACK
/**
 * Log messages are kept as lambdas and passed to the logger without being evaluated first.
 */
private val DrmSessionLogMessage = { "Choosing DRMSession with valid keySetIDs" }
private val CacheSourceLogMessage = { "Choosing Read Only Cache DataSource Factory" }
private val HttpSourceLogMessage = { "Choosing HTTP DataSource Factory" }
private val DownloadParseErrorMessage = { "Download parsing failed." }
