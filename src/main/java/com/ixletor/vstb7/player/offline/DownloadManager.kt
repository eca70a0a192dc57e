package com.ixletor.vstb7.player.offline

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.drm.DRMDelegate
import com.ixletor.vstb7.player.offline.internal.exo.ExoDownloadManagerAdapter
import com.ixletor.vstb7.player.offline.model.DownloadProperties
import com.ixletor.vstb7.player.offline.model.DownloadRequest
import com.ixletor.vstb7.player.offline.model.LicenseInfo
import org.json.JSONException

/**
 * Interface for the DownloadManager, which is responsible for overall control of the download state, licensing and the storage.
 */
interface DownloadManager {
    /**
     * Class providing listener callbacks which can be used to track download progress.
     */
    interface Listener {
        /**
         * The callback triggered as the download progress is updated
         *
         * @param download the relevant [Download] object.
         */
        fun onDownloadProgress(download: Download)

        /**
         * The callback triggered as the download state alters
         *
         * @param download the new [Download] object.
         */
        fun onDownloadStateChanged(download: Download)

        /**
         * The callback triggered when a download is removed and its items are cleared from memory
         *
         * @param download the removed [Download] object.
         */
        fun onDownloadRemoved(download: Download)
    }

    /**
     * Holds the process-wide DownloadManager instance.
     */
    companion object {
        private const val DOWNLOADER_TAG = "DOWNLOAD_MANAGER"
        /**
         * Assigned only in create and never reset here, so it is null until create succeeds and
         * keeps that instance from then on.
         */
        private var internalInstance: DownloadManager? = null

        /**
         * Lazy, so the default logger is built only when create is called without an explicit
         * logger.
         */
        private val defaultLogger: Logger by lazy {
            val platformFactory = FoundationFactory.defaultPlatformFactory()
            platformFactory.loggerWith {
                tag(DOWNLOADER_TAG)
                prefixCallSiteInfo(true)
                maxVerboseLevel(Logger.Level.WARN)
            }
        }

        /**
         * Static constructor method intended to provide upfront configuration of [DownloadManager]. If unspecified for Optional parameters, default implementations will be created.
         *
         * @param context application context, mandatory
         * @param logger Optional logger
         *
         */
        fun create(context: Any?,
                   logger: Logger = defaultLogger,
                   drmDelegate: DRMDelegate,
                   downloadProperties: DownloadProperties = DownloadProperties()): DownloadManager {
            // Because internalInstance is never cleared, a second call throws for the rest of the
            // process, even with different arguments or after shutdown.
            if (internalInstance != null) {
                throw IllegalStateException("DownloadManager can be built only once.")
            }
            // context is typed Any? so it can be passed straight through to the adapter; create
            // always builds an ExoDownloadManagerAdapter.
            internalInstance = ExoDownloadManagerAdapter(context, logger, drmDelegate, downloadProperties)
            // The cast is needed because internalInstance is a mutable nullable property, so
            // Kotlin cannot smart-cast it to non-null after the assignment.
            return internalInstance as DownloadManager
        }

        /**
         * Returns the [DownloadManager] singleton
         */
        fun getInstance(): DownloadManager? {
            // Returns null until create has been called. There is no lazy creation here, so
            // callers must handle null.
            return internalInstance
        }
    }

    /**
     * Indicates whether this manager is initialised and ready for use.
     */
    val isInitialized: Boolean

    /**
     * Download properties
     */
    var downloadProperties: DownloadProperties

    /**
     * DRM delegate used for the licences of downloads
     */
    var drmDelegate: DRMDelegate

    /**
     * Add listener to the manager's internal set of listeners.
     *
     * @param listener The listener to add
     */
    fun addListener(listener: Listener)

    /**
     * Remove listener from the manager's internal set of listeners.
     *
     * @param listener The listener to remove
     */
    fun removeListener(listener: Listener)

    /**
     * Enqueue a download request.
     *
     * @param request The download request
     * @return A newly created [Download]
     */
    suspend fun enqueueDownload(request: DownloadRequest): Result<Download, Error>

    /**
     * Pause a download.
     *
     * @param download The download
     */
    fun pauseDownload(download: Download)

    /**
     * Pause all downloads.
     */
    fun pauseDownloads()

    /**
     * Resume a download.
     *
     * @param download The download
     */
    fun resumeDownload(download: Download)

    /**
     * Resume all downloads.
     */
    fun resumeDownloads()

    /**
     * Purge a download by removing it and deleting its media and licence from storage (if it has any).
     *
     * @param download The download to remove
     */
    suspend fun purgeDownload(download: Download)

    /**
     * Purge the licence associate with the given download
     *
     * @param download The download to remove
     */
    suspend fun purgeLicense(download: Download): Result<Unit, Error>

    /**
     * Requests the download manager to renew the license (for Downloaded assets that have DRM, renewing the license is required to start the local playback of the asset)
     *
     * @param download The download to request the license renewal
     */
    @Throws(JSONException::class)
    suspend fun renewLicense(download: Download): Result<Unit, Error>

    /**
     * Requests the download manager the license information (for Downloaded assets that have DRM, renewing the license is required to start the local playback of the asset)
     *
     * @param download The download to request the license info
     */
    suspend fun requestLicenseInfo(download: Download): Result<LicenseInfo, Error>

    /**
     * Retrieves the current list of downloads handled by the downloader i.e. those in the process of being downloaded
     */
    val currentDownloads: List<Download>

    /**
     * Retrieves all downloads handled by the downloader
     */
    val allDownloads: List<Download>

    /**
     * Shutdown the download manager.
     */
    suspend fun shutdown()
}
