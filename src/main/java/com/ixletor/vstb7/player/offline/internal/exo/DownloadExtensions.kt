/*
 * Helpers that build the ExoPlayer download storage stack and adapt download values. One lazily
 * created database provider backs the SimpleCache kept under the app's files directory.
 * createDataSourceFactory layers that cache over a default data source with a fixed user agent.
 * copyWith rebuilds a Download with chosen fields changed.
 */
package com.ixletor.vstb7.player.offline.internal.exo

import android.content.Context
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.database.DatabaseProvider
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadProgress
import com.google.android.exoplayer2.offline.DownloadRequest
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.cache.Cache
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.ixletor.vstb7.player.model.MediaType
import java.io.File

/**
 * Process-wide provider reused by every cache built here; it is only assigned inside
 * getDatabaseProvider while its lock is held.
 */
private lateinit var mDatabaseProvider: DatabaseProvider

// Creates the database provider if it does not already exist.
@Synchronized
internal fun getDatabaseProvider(context: Context): DatabaseProvider {
    // The check and the assignment both run under the function's lock, so concurrent first calls
    // still create just one provider.
    if (!::mDatabaseProvider.isInitialized)
        mDatabaseProvider = StandaloneDatabaseProvider(context)
    return mDatabaseProvider
}

internal fun createDownloadCache(context: Context): Cache {
    // Each call builds a new SimpleCache over this folder; the no-op evictor never deletes content
    // to free space, so downloads stay until removed.
    val downloadContentDirectory = File(getDownloadDirectory(context), "downloads")
    return SimpleCache(
        downloadContentDirectory,
        NoOpCacheEvictor(),
        getDatabaseProvider(context)
    )
}

internal fun getDownloadDirectory(context: Context): File {
    // External app storage can be unavailable, in which case null comes back and internal files
    // storage is used instead.
    var downloadDirectory: File? = context.getExternalFilesDir(null)
    if (downloadDirectory == null) {
        downloadDirectory = context.filesDir
    }
    return requireNotNull(downloadDirectory)
}

internal fun createHttpDataSourceFactory(): HttpDataSource.Factory {
    return DefaultHttpDataSource.Factory().setUserAgent("ExoDownloadAgent")
}

internal fun createDataSourceFactory(context: Context, cache: Cache): DataSource.Factory {
    return createCacheDataSourceFactory(DefaultDataSource.Factory(context, createHttpDataSourceFactory()), cache)
}

internal fun createCacheDataSourceFactory(
    upstreamFactory: DataSource.Factory?,
    cache: Cache
): CacheDataSource.Factory {
    // FLAG_IGNORE_CACHE_ON_ERROR makes a read that hits a cache error carry on from the upstream
    // source instead of failing.
    return CacheDataSource.Factory()
        .setCache(cache)
        .setUpstreamDataSourceFactory(upstreamFactory)
        .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
}

/**
 * Every parameter defaults to the receiver's value, so callers name only the fields to change;
 * progress goes into a new DownloadProgress, not the receiver's object.
 */
internal fun Download.copyWith(
    request: DownloadRequest = this.request,
    state: Int = this.state,
    startTimeMs: Long = this.startTimeMs,
    updateTimeMs: Long = this.updateTimeMs,
    contentLength: Long = this.contentLength,
    stopReason: Int = this.stopReason,
    failureReason: Int = this.failureReason,
    downloadProgress: DownloadProgress = DownloadProgress().apply {
        bytesDownloaded = this@copyWith.bytesDownloaded
        percentDownloaded = this@copyWith.percentDownloaded
    }
): Download {
    return Download(
        request,
        state,
        startTimeMs,
        updateTimeMs,
        contentLength,
        stopReason,
        failureReason,
        downloadProgress
    )
}


/**
 * Helper function that will convert an Int to a [MediaType]
 */
internal inline fun Int.toMediaType(): MediaType = when (this) {
    // Only these three constants get their own MediaType; any other value maps to OTHER.
    C.TYPE_DASH -> MediaType.DASH
    C.TYPE_SS -> MediaType.SMOOTH_STREAMING
    C.TYPE_HLS -> MediaType.HLS
    else -> MediaType.OTHER
}
