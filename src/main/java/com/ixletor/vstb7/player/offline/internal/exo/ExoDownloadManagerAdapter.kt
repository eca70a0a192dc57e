/*
 * Adapts an ExoPlayer download manager to the app's DownloadManager interface. Construction builds
 * the cache, data source factory, download index and requirements, then loads stored downloads
 * into an in-memory map on a background coroutine and sets the ready flag on the main thread.
 * Enqueueing runs on IO: it obtains a DownloadHelper, acquires a license, configures track
 * selection, then adds the request with JSON metadata and suspends until the manager reports that
 * id. ExoPlayer callbacks update the map on the main thread and pass wrapped downloads to weakly
 * held listeners. License purge, renewal and info requests pick a handler by inferred media type
 * and by whether an offline key set exists.
 */
package com.ixletor.vstb7.player.offline.internal.exo

import android.app.Application
import android.util.ArrayMap
import android.util.Log
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.RenderersFactory
import com.google.android.exoplayer2.offline.DefaultDownloadIndex
import com.google.android.exoplayer2.offline.DefaultDownloaderFactory
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadHelper
import com.google.android.exoplayer2.offline.DownloadIndex
import com.google.android.exoplayer2.scheduler.Requirements
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.cache.Cache
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.util.Util
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.error.ErrorUtils
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.drm.DRMDelegate
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.offline.DownloadManager
import com.ixletor.vstb7.player.offline.model.DownloadProperties
import com.ixletor.vstb7.player.offline.model.DownloadRequest
import com.ixletor.vstb7.player.offline.model.DownloadState
import com.ixletor.vstb7.player.offline.model.LicenseInfo
import com.ixletor.vstb7.util.stackTraceString
import com.ixletor.vstb7.util.toBase64
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

class ExoDownloadManagerAdapter(private val context: Any?,
                                internal val downloadLogger: Logger,
                                override var drmDelegate: DRMDelegate,
                                override var downloadProperties: DownloadProperties) : ExoDownloadListenerCompat(downloadLogger), DownloadManager {
    /**
     * True only when both flags hold: the local flag, which loadDownloads sets after filling the
     * map, and the wrapped manager's own flag. Until then every check(isInitialized) caller throws
     * IllegalStateException.
     */
    override val isInitialized: Boolean
        get() {
            return initialized && exoDownloadManager.isInitialized
        }

    /**
     * Written only inside loadDownloads on the main thread. It stays false if the index query
     * throws IOException, so guarded calls keep failing.
     */
    private var initialized: Boolean = false
    /**
     * The constructor's context must be an Application; any other type, or null, makes
     * construction throw here.
     */
    private val application = context as Application

    internal val downloadHelpers = ArrayMap<String, DownloadHelper>()
    /**
     * Keyed by request id. It is written only from coroutines on Dispatchers.Main, because
     * ArrayMap has no synchronization. allDownloads reads it on the caller's thread.
     */
    private val downloads = ArrayMap<String, Download>()

    private val downloadIndex: DownloadIndex

    /**
     * Started when a download enters STATE_DOWNLOADING or the manager reports it is initialized,
     * stopped on idle, and released in shutdown.
     */
    private var progressUpdater =
            ExoDownloadProgressUpdater(this)

    /**
     * Listeners are held weakly, so registering does not keep them alive. Collected entries are
     * skipped during fan-out and pruned in removeListener. WeakReference compares by identity, so
     * adding the same listener twice stores two entries and notifies it twice. The copy-on-write
     * set lets callbacks iterate while listeners are added or removed.
     */
    private val listeners = CopyOnWriteArraySet<WeakReference<DownloadManager.Listener>>()


    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others. Children default
     * to the IO dispatcher unless they name another.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)


    internal val licenseHandlerFactory: LicenseHandlerFactory =
            DefaultLicenseHandlerFactory(drmDelegate, downloadLogger)

    /**
     * Sized by maxDownloadTasks and handed to the downloader factory. This is separate from
     * maxParallelDownloads, which is set on the wrapped manager.
     */
    private val executor: ExecutorService =
        Executors.newFixedThreadPool(downloadProperties.maxDownloadTasks)

    internal val renderersFactory: RenderersFactory = DefaultRenderersFactory(application)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF)

    internal val cache: Cache = createDownloadCache(application)

    /**
     * Property initializers run top to bottom, so cache exists before this factory and both exist
     * before init. Init casts this to CacheDataSource.Factory, so any other factory type fails
     * construction.
     */
    internal val cacheDataSourceFactory: DataSource.Factory =
            createDataSourceFactory(application, cache)

    internal val exoDownloadManager: com.google.android.exoplayer2.offline.DownloadManager

    /**
     * exoDownloadManager and downloadIndex are vals that are assigned only here. The adapter
     * registers itself as a listener before loadDownloads starts reading the index.
     */
    init {
        val index = DefaultDownloadIndex(getDatabaseProvider(application))

        val downloadFactory = DefaultDownloaderFactory(cacheDataSourceFactory as CacheDataSource.Factory, executor)

        exoDownloadManager = com.google.android.exoplayer2.offline.DownloadManager(application, index, downloadFactory)
        exoDownloadManager.maxParallelDownloads = downloadProperties.maxParallelDownloads
        exoDownloadManager.minRetryCount = downloadProperties.minRetryCount
        // Both branches require a network and enough free storage; the flag only adds the
        // unmetered-network bit. Downloads wait in the manager until the requirements are met.
        if (downloadProperties.isNetworkUnmeteredRequired) {
            exoDownloadManager.requirements = Requirements(Requirements.NETWORK or Requirements.NETWORK_UNMETERED
                    or Requirements.DEVICE_STORAGE_NOT_LOW)
        } else {
            exoDownloadManager.requirements = Requirements(Requirements.NETWORK or Requirements.DEVICE_STORAGE_NOT_LOW)
        }
        exoDownloadManager.addListener(this)
        // This is the manager's own index. renewLicense casts it to DefaultDownloadIndex to write
        // rows directly.
        downloadIndex = exoDownloadManager.downloadIndex

        loadDownloads()
    }

    fun getDownloadHelpers(): MutableMap<String, DownloadHelper> = downloadHelpers

    /**
     * The update is posted, not applied in place, so a read of allDownloads right after this call
     * may not see it yet. Removal matches by request id.
     */
    private fun updateDownloadMap(download: Download, isRemoved: Boolean = false) {
        // the map is only touched on the main thread
        scope.launch(Dispatchers.Main) {
            if (isRemoved) {
                downloads.remove(download.request.id)
            } else {
                downloads[download.request.id] = download
            }
        }
    }

    /**
     * Loads download state from the download index.
     */
    private fun loadDownloads() {
        // The index is read on IO, and use closes the cursor even if iteration throws.
        scope.launch(Dispatchers.IO) {
            try {
                val downloadList: MutableList<Download> = ArrayList()
                downloadIndex.getDownloads().use { cursor ->
                    while (cursor.moveToNext()) {
                        downloadList.add(cursor.download)
                    }
                }
                withContext(Dispatchers.Main) {
                    for (i in downloadList.indices) {
                        var download = downloadList[i]
                        // A download found in the downloading state is put back in the queue
                        if (download.state == Download.STATE_DOWNLOADING) {
                            download =
                                    download.copyWith(state = Download.STATE_QUEUED)
                        }
                        downloads[download.request.id] = download
                    }
                    // Set only after every loaded row is in the map, so the local half of
                    // isInitialized implies the map is populated.
                    initialized = true
                }
            } catch (e: IOException) {
                downloadLogger.warn { "Failed to query downloads " + Log.getStackTraceString(e) }
            }
        }
    }

    private fun startProgressUpdates() {
        progressUpdater.startUpdates()
    }

    private fun stopProgressUpdates() {
        progressUpdater.stopUpdates()
    }

    override fun addListener(listener: DownloadManager.Listener) {
        listeners.add(WeakReference(listener))
    }

    /**
     * The initialization check runs before the context switch and throws rather than returning a
     * Failure. The license is acquired before saving so its key set can be stored in the request
     * data. A license Failure returns early, and nothing is added to the manager.
     */
    override suspend fun enqueueDownload(request: DownloadRequest): Result<com.ixletor.vstb7.player.offline.Download, Error> {

        check(isInitialized) { "DownloadManager Not Initialized" }

        return withContext(Dispatchers.IO) {
            try {

                val downloadHelper = prepareHelperAsync(application, request)

                val licenseResult = acquireLicense(request, downloadHelper)
                if (licenseResult is Result.Failure) {
                    return@withContext Result.Failure(licenseResult.value)
                }
                // Only Success can reach this point, because Failure returned above.
                val keySetOrAuthToken = (licenseResult as Result.Success).value

                downloadLogger.info { "keySetID ${keySetOrAuthToken.toBase64()}" }

                configureTrackSelection(application, request, downloadHelper)

                val offlineDownload = saveDownloadRequest(request, downloadHelper, keySetOrAuthToken)
                // The helper is released only after the request has been handed to the manager.
                releaseHelperForRequest(request)
                updateDownloadMap(offlineDownload)
                // ExoDownload parses the stored request data. If parsing throws JSONException, the
                // result is a Failure even though the download was already added to the manager
                // and the map.
                try {
                    return@withContext Result.Success(ExoDownload(offlineDownload, downloadLogger))
                } catch (e: JSONException) {
                    return@withContext Result.Failure(ErrorUtils.Error(8389121, "Download parsing failed", e))
                }
            } catch (e: IOException) {
                // Any IOException from preparing, licensing, track selection or saving ends up
                // here, with the same error code as the parse failure above.
                return@withContext Result.Failure(ErrorUtils.Error(8389121, "Unable to Enqueue Download", e))
            }
        }
    }

    /**
     * Built from the in-memory map with no initialization check, so it is empty before
     * loadDownloads finishes. A single entry that fails to parse turns the whole result into an
     * empty list.
     */
    override val allDownloads: List<com.ixletor.vstb7.player.offline.Download> get() {
        var downloadList: List<com.ixletor.vstb7.player.offline.Download>

        try {
            downloadList = downloads.map { ExoDownload(it.value, downloadLogger) }
        } catch (e: JSONException) {
            downloadLogger.error { "Download parsing failed. Returning empty list." }
            downloadList = emptyList()
        }

        return downloadList

    }

    /**
     * Read from the wrapped manager rather than the map. The IllegalStateException from check is
     * not caught here, because only JSONException is handled.
     */
    override val currentDownloads: List<com.ixletor.vstb7.player.offline.Download> get() {
        var downloadList: List<com.ixletor.vstb7.player.offline.Download>

        try {
            check(isInitialized) { "DownloadManager Not Initialized" }
            downloadList = exoDownloadManager.currentDownloads.map { ExoDownload(it, downloadLogger) }
        } catch (e: JSONException) {
            downloadLogger.error { "Download parsing failed. Returning empty list." }
            downloadList = emptyList()
        }

        return downloadList
    }

    //DownloadManager Listener Callbacks
    override fun onDownloadChanged(downloadManager: com.google.android.exoplayer2.offline.DownloadManager, download: Download, finalException: Exception?) {
        // A failure is logged only when the manager supplies the exception.
        if (download.state == Download.STATE_FAILED && finalException != null) {
            downloadLogger.warn { "Download failed: " + Log.getStackTraceString(finalException) }
        }
        if (download.state == Download.STATE_DOWNLOADING) {
            startProgressUpdates()
        }
        updateDownloadMap(download)

            // Cleared references are skipped. A JSONException ends the loop, so listeners later in
            // the set miss this change.
            try {
                for (wrf in listeners) {
                    val listener = wrf.get() ?: continue
                    listener.onDownloadStateChanged(ExoDownload(download, downloadLogger))
                }
            } catch (e: JSONException) {
                downloadLogger.error { "Download parsing failed." }
            }
    }

    override fun onDownloadRemoved(downloadManager: com.google.android.exoplayer2.offline.DownloadManager, download: Download) {
        // Removes the entry by request id on the main thread before listeners hear of the removal.
        updateDownloadMap(download, true)

            try {
                for (wrf in listeners) {
                    val listener = wrf.get() ?: continue
                    listener.onDownloadRemoved(ExoDownload(download, downloadLogger))
                }
            } catch (e: JSONException) {
                downloadLogger.error { "Download parsing failed." }
            }
    }

    override fun onIdle(downloadManager: com.google.android.exoplayer2.offline.DownloadManager) {
        // The manager has no pending work, so progress polling stops until a download enters
        // STATE_DOWNLOADING again.
        stopProgressUpdates()
    }

    override fun onInitialized(downloadManager: com.google.android.exoplayer2.offline.DownloadManager) {
        startProgressUpdates()
    }


    override fun pauseDownload(download: com.ixletor.vstb7.player.offline.Download) {
        check(isInitialized) { "DownloadManager Not Initialized" }
        // The stop reason is applied asynchronously on IO, so this returns before the download
        // actually pauses.
        scope.launch(Dispatchers.IO) {
            // a non-zero stop reason keeps the download stopped
            exoDownloadManager.setStopReason(download.id, 1)
        }
    }

    override fun pauseDownloads() {
        // Unlike pauseDownload, this applies to every download and has no initialization check.
        exoDownloadManager.pauseDownloads()
    }

    override suspend fun purgeDownload(download: com.ixletor.vstb7.player.offline.Download) {
        val downloadId = download.id
        // A one-shot listener is registered before removeDownload so that the removal event cannot
        // be missed. It unregisters itself before resuming. If the manager never reports removal
        // of this id, the caller stays suspended.
        return suspendCoroutine { c ->
            val listener =
                    object : ExoDownloadListenerCompat(downloadLogger) {
                        override fun onDownloadRemoved(downloadManager: com.google.android.exoplayer2.offline.DownloadManager, download: Download) {
                            if (download.request.id == downloadId) {
                                exoDownloadManager.removeListener(this)
                                c.resume(Unit)
                            }
                        }
                    }
            exoDownloadManager.addListener(listener)
            exoDownloadManager.removeDownload(download.id)
        }

    }

    override suspend fun purgeLicense(download: com.ixletor.vstb7.player.offline.Download): Result<Unit, Error> {
        check(download is ExoDownload) { "The Download passed is not compatible with ExoDownloadMgr" }

        val mediaMimeType = Util.inferContentTypeForUriAndMimeType(download.download.request.uri, download.download.request.mimeType)
        val mediaType = mediaMimeType.toMediaType()
        // The scheme comes only from the stored key set. An empty key set selects the NONE
        // handler, and a non-empty one selects WIDEVINE.
        val drmScheme: DRMScheme = if (download.offlineKeySet.isNotEmpty()) {
            DRMScheme.WIDEVINE
        } else {
            DRMScheme.NONE
        }
        return licenseHandlerFactory.createLicenseHandler(mediaType, drmScheme).purgeLicense(download)
    }

    override fun removeListener(listener: DownloadManager.Listener) {
        // Drops every entry that refers to this listener, including duplicates, and also clears
        // out any references that have already been collected.
        listeners.removeAll(listeners.filter { item -> (item.get() == null) || (item.get() == listener) })
    }

    override suspend fun renewLicense(download: com.ixletor.vstb7.player.offline.Download): Result<Unit, Error> {
        check(download is ExoDownload) { "The Download passed is not compatible with ExoDownloadMgr." }
        check(download.state == DownloadState.COMPLETED) { "Can renew license only on completed downloads." }
        val previousDownload = download
        // The keys must stay identical to those written in saveDownloadRequest, including their
        // spelling, so the rebuilt data has the same shape as the original.
        val metadataString =
                JSONObject().apply { put("com.ixletor.vstb7.download.APP_METADATA", previousDownload.metadata) }
        // The old key set is written first. On success it is overwritten with the renewed one; on
        // failure this JSON is discarded and the index is not touched.
        if (previousDownload.offlineKeySet.isNotEmpty()) {
            metadataString.put("com.ixletor.vstb7.downlaod.OFFLINE_KEYSET_ID", previousDownload.offlineKeySet.toBase64())
        }
        metadataString.put("com.ixletor.vstb7.downlaod.APP_EXPIRATION", previousDownload.expiration)

        val mediaMimeType = Util.inferContentTypeForUriAndMimeType(download.download.request.uri, download.download.request.mimeType)
        val mediaType = mediaMimeType.toMediaType()
        val drmScheme: DRMScheme = if (download.offlineKeySet.isNotEmpty()) {
            DRMScheme.WIDEVINE
        } else {
            DRMScheme.NONE
        }
        val licenseResult = licenseHandlerFactory.createLicenseHandler(mediaType, drmScheme).renewLicense(download)
        when (licenseResult) {
            is Result.Failure -> {
                return Result.Failure(licenseResult.value)
            }

            is Result.Success -> {
                metadataString.put("com.ixletor.vstb7.downlaod.OFFLINE_KEYSET_ID", licenseResult.value.toBase64())

                // This writes straight to the index and bypasses the manager's listener callbacks,
                // so neither the in-memory map nor any listener sees the renewed data here.
                withContext(Dispatchers.IO) {
                    val request = previousDownload.download.request
                    // The request is rebuilt from the same id, uri, stream keys, cache key and
                    // mime type with the updated data, then written straight to the index.
                    val updatedRequest = com.google.android.exoplayer2.offline.DownloadRequest.Builder(request.id, request.uri)
                            .setStreamKeys(request.streamKeys)
                            .setData(metadataString.toString().toByteArray())
                            .setCustomCacheKey(request.customCacheKey)
                            .setMimeType(request.mimeType)
                            .build()
                    (downloadIndex as DefaultDownloadIndex).putDownload(previousDownload.download.copyWith(updatedRequest))
                }
            }
        }
        return Result.Success(Unit)
    }

    override suspend fun requestLicenseInfo(download: com.ixletor.vstb7.player.offline.Download): Result<LicenseInfo, Error> {
        check(download is ExoDownload) { "The Download passed is not compatible with ExoDownloadMgr" }

        val mediaMimeType = Util.inferContentTypeForUriAndMimeType(download.download.request.uri, download.download.request.mimeType)
        val mediaType = mediaMimeType.toMediaType()
        val drmScheme: DRMScheme = if (download.offlineKeySet.isNotEmpty()) {
            DRMScheme.WIDEVINE
        } else {
            DRMScheme.NONE
        }
        // Media type and scheme are chosen exactly as in purgeLicense.
        return licenseHandlerFactory.createLicenseHandler(mediaType, drmScheme).requestLicenseInfo(download)
    }

    override fun resumeDownload(download: com.ixletor.vstb7.player.offline.Download) {
        check(isInitialized) { "DownloadManager Not Initialized" }
        // The work runs on IO, so this returns before the state changes.
        scope.launch(Dispatchers.IO) {
        when (download.state) {
            DownloadState.COMPLETED -> {/*NoOp*/
            }
            DownloadState.FAILED -> {
                try {
                    // A download that is not an ExoDownload throws ClassCastException here, which
                    // the RuntimeException handler logs. The rebuilt request keeps the original id
                    // and data, so the manager re-adds the same entry.
                    val previousDownload = (download as ExoDownload).download
                    val request = previousDownload.request
                    val updatedRequest = com.google.android.exoplayer2.offline.DownloadRequest.Builder(request.id, request.uri)
                            .setStreamKeys(request.streamKeys)
                            .setData(request.data)
                            .setCustomCacheKey(request.customCacheKey)
                            .setMimeType(request.mimeType)
                            .build()
                    exoDownloadManager.addDownload(updatedRequest)
                } catch (e: RuntimeException) {
                    downloadLogger.error { "Resume failed : ${e.stackTraceString()}" }
                } catch (e: JSONException) {
                    downloadLogger.error { "Download parsing failed." }
                }
            }
            else -> {
                // Clearing the stop reason undoes pauseDownload for queued, stopped or downloading
                // items.
                exoDownloadManager.setStopReason(download.id, Download.STOP_REASON_NONE)
            }
        }
        }
    }

    override fun resumeDownloads() {
        exoDownloadManager.resumeDownloads()
    }

    override suspend fun shutdown() {
        // Cleanup is launched and not awaited, so this returns at once. The scope itself is not
        // cancelled.
        scope.launch {
            progressUpdater.release()
            executor.shutdown()
            exoDownloadManager.release()
        }
    }

    /**
     * Same map update and listener fan-out as onDownloadChanged, heard as progress.
     */
    fun notifyDownloadStateListeners(download: Download) {
        updateDownloadMap(download)
            try {
                for (wrf in listeners) {
                    val listener = wrf.get() ?: continue
                    // Listeners receive this through onDownloadProgress, not
                    // onDownloadStateChanged.
                    listener.onDownloadProgress(ExoDownload(download, downloadLogger))
                }
            } catch (e: JSONException) {
                downloadLogger.error { "Download parsing failed." }
            }
    }

    private suspend fun saveDownloadRequest(request: DownloadRequest, downloadHelper: DownloadHelper, offlineKeySet: ByteArray): Download {
        // For example, with metadata m, a non-empty key set k and expiration e, the data becomes a
        // JSON object with APP_METADATA m, OFFLINE_KEYSET_ID set to Base64 of k, and
        // APP_EXPIRATION e. An empty key set omits the OFFLINE_KEYSET_ID key.
        val downloadRequestMetadata =
                JSONObject().apply {
                    put("com.ixletor.vstb7.download.APP_METADATA", request.metadata)
                }
                        .apply {
                            if (offlineKeySet.isNotEmpty()) {
                                put("com.ixletor.vstb7.downlaod.OFFLINE_KEYSET_ID", offlineKeySet.toBase64())
                            }
                        }.apply {
                            put("com.ixletor.vstb7.downlaod.APP_EXPIRATION", request.expiration)
                        }.toString()
        // The call suspends until the first change event for this request id and returns that
        // snapshot, which may still be queued. The listener is added before addDownload so that
        // the event cannot be missed.
        return suspendCoroutine { c ->
            val listener =
                    object : ExoDownloadListenerCompat(downloadLogger) {
                        override fun onDownloadChanged(downloadManager: com.google.android.exoplayer2.offline.DownloadManager, download: Download, finalException: Exception?) {
                            if (download.request.id == request.id) {
                                exoDownloadManager.removeListener(this)
                                c.resume(download)
                            }
                        }
                    }
            exoDownloadManager.addListener(listener)
            exoDownloadManager.addDownload(downloadHelper.getDownloadRequest(request.id, downloadRequestMetadata.toByteArray()))
        }
    }
}
