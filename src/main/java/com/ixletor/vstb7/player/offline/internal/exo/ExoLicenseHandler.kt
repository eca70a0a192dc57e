/*
 * Downloads, renews, releases and queries Widevine offline licenses for DASH downloads through
 * ExoPlayer's OfflineLicenseHelper. Each public operation builds a fresh helper with
 * createLicenseHelper, runs the blocking helper call on Dispatchers.IO and releases the helper in
 * a finally block, so a helper never outlives one call. downloadLicense first loads the
 * DRM-bearing format from the manifest's first period and then fetches the license bytes, throwing
 * on failure. The renew, release and query operations work on the offline key set held by an
 * ExoDownload and return DRM session failures as Result.Failure.
 */
package com.ixletor.vstb7.player.offline.internal.exo

import android.util.Log
import com.google.android.exoplayer2.drm.DrmSession
import com.google.android.exoplayer2.drm.DrmSessionEventListener
import com.google.android.exoplayer2.drm.OfflineLicenseHelper
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.offline.DownloadHelper
import com.google.android.exoplayer2.source.dash.DashUtil
import com.google.android.exoplayer2.source.dash.manifest.DashManifest
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.util.Util
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.error.ErrorUtils
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.drm.DRMDelegate
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.offline.Download
import com.ixletor.vstb7.player.offline.model.DownloadRequest
import com.ixletor.vstb7.player.offline.model.LicenseInfo
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class ExoLicenseHandler(private val drmDelegate: DRMDelegate, private val logger: Logger) : LicenseHandler {

    override suspend fun downloadLicense(
        request: DownloadRequest,
        helper: DownloadHelper
    ): ByteArray {
        // error() throws IllegalStateException, so these precondition failures reach the caller as
        // exceptions rather than as a Result.
        val licenseURL = request.drmLicenseURL ?: error("DRM License URL is null")
        val manifest = helper.manifest as? DashManifest ?: error("Invalid Manifest! Expected Dash")
        if (request.drmScheme != DRMScheme.WIDEVINE) {
            error("Invalid DRMScheme ${request.drmScheme}")
        }
        // This data source is used only to load the manifest's format; license requests go through
        // the helper's own factory.
        val dataSource = createHttpDataSourceFactory().createDataSource()
        val drmHelper = createLicenseHelper(licenseURL)
        // The format load and the license download both block, so they run on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            try {
                val format = loadFormat(dataSource, manifest)
                downloadLicenseBytes(format, drmHelper)
            } catch (e: IOException) {
                logger.error { "An IO Exception Occurred: ${Log.getStackTraceString(e)}" }
                throw e
            } finally {
                drmHelper.release()
            }
        }
    }

    override suspend fun purgeLicense(download: Download): Result<Unit, Error> {
        val drmHelper = createLicenseHelper(download.mediaURL)
        // The offline key set the helper needs is read from the ExoDownload subtype.
        val exoDownload = download as ExoDownload
        return withContext(Dispatchers.IO) {
            try {
                val offlineKeySet = exoDownload.offlineKeySet
                // Asks the license server to release the keys identified by this key set.
                drmHelper.releaseLicense(offlineKeySet)
                Result.Success(Unit)
            } catch (e: DrmSession.DrmSessionException) {
                Result.Failure(ErrorUtils.Error(517, "Failed to release License Info"))
            } finally {
                drmHelper.release()
            }
        }
    }

    override suspend fun renewLicense(download: Download): Result<ByteArray, Error> {
        val licenseHelper = createLicenseHelper(download.mediaURL)
        val exoDownload = download as ExoDownload
        return withContext(Dispatchers.IO) {
            try {
                val offlineKeySet = exoDownload.offlineKeySet
                val license = licenseHelper.renewLicense(offlineKeySet)
                Result.Success(license)
            } catch (e: DrmSession.DrmSessionException) {
                Result.Failure(ErrorUtils.Error(8389125, "Failed to renew License Info"))
            } finally {
                licenseHelper.release()
            }
        }
    }

    override suspend fun requestLicenseInfo(download: Download): Result<LicenseInfo, Error> {
        val licenseHelper = createLicenseHelper(download.mediaURL)
        val exoDownload = download as ExoDownload
        return withContext(Dispatchers.IO) {
            try {
                val offlineKeySet = exoDownload.offlineKeySet
                // ExoPlayer returns a pair of remaining license duration and remaining playback
                // duration, both in seconds.
                val licenseDurationRemainingSec =
                    licenseHelper.getLicenseDurationRemainingSec(offlineKeySet)
                val licenseInfo = LicenseInfo(licenseDurationRemainingSec.first, licenseDurationRemainingSec.second)
                Result.Success(licenseInfo)
            } catch (e: DrmSession.DrmSessionException) {
                Result.Failure(ErrorUtils.Error(8389125, "Failed to fetch License Info"))
            } finally {
                licenseHelper.release()
            }
        }
    }

    /**
     * Called before withContext, so the handler belongs to the caller's looper if it has one,
     * otherwise the main looper, and DRM session events are logged there.
     */
    private suspend fun createLicenseHelper(licenseUrl: String): OfflineLicenseHelper {
        val factory = createHttpDataSourceFactory()
        //set licenses headers
        drmDelegate.getDRMLicenseHeaders()
            .takeUnless { it.isEmpty() }
            ?.let { factory.setDefaultRequestProperties(it) }

        val eventDispatcher = DrmSessionEventListener.EventDispatcher().apply {
            addEventListener(Util.createHandlerForCurrentOrMainLooper(), DrmSessionEventLogger(logger))
        }
        return OfflineLicenseHelper.newWidevineInstance(licenseUrl, factory, eventDispatcher)
    }

    /**
     * The block runs synchronously on the IO thread that calls it, which is why interrupting the
     * captured thread aborts the load when the coroutine is cancelled.
     */
    private suspend fun loadFormat(dataSource: DataSource, manifest: DashManifest): Format {
        return suspendCancellableCoroutine { continuation ->
            // Interrupt the blocking load on the calling thread if the coroutine is cancelled
            val thread = Thread.currentThread()
            continuation.invokeOnCancellation { thread.interrupt() }
            try {
                continuation.resume(
                    requireNotNull(DashUtil.loadFormatWithDrmInitData(dataSource, manifest.getPeriod(0)))
                )
            } catch (e: IOException) {
                continuation.resumeWithException(e)
            } catch (e: InterruptedException) {
                continuation.resumeWithException(e)
            }
        }
    }

    /**
     * Only DrmSessionException is turned into a resumed exception; any other exception thrown by
     * the download propagates directly out of the block.
     */
    private suspend fun downloadLicenseBytes(
        format: Format, helper: OfflineLicenseHelper
    ): ByteArray {
        return suspendCancellableCoroutine { continuation ->
            // Interrupt the blocking download on the calling thread if the coroutine is cancelled
            val thread = Thread.currentThread()
            continuation.invokeOnCancellation { thread.interrupt() }
            try {
                // The returned bytes are the offline key set ID that later renew, release and
                // query calls pass back to the helper.
                continuation.resume(helper.downloadLicense(format))
            } catch (e: DrmSession.DrmSessionException) {
                continuation.resumeWithException(e)
            }
        }
    }
}
