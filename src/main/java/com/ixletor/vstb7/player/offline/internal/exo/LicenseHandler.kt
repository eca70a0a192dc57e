package com.ixletor.vstb7.player.offline.internal.exo

import com.google.android.exoplayer2.offline.DownloadHelper
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.offline.Download
import com.ixletor.vstb7.player.offline.model.DownloadRequest
import com.ixletor.vstb7.player.offline.model.LicenseInfo
import java.io.IOException

/**
 * Interface for handling your Offline DRM licenses.
 */
interface LicenseHandler {
    /**
     * Function that will handle any necesseary DRM management steps needed to
     * maintain the needed [downloadRequest] content.
     *
     * @param downloadRequest Instance of the offline download request
     * @param downloadHelper Downloadhelper that correlates to the content you
     * would like to download. This helps to provide helpful information that can
     * help provide helpful data for downloading the requested content
     */
    @Throws(IOException::class)
    suspend fun downloadLicense(downloadRequest: DownloadRequest, downloadHelper: DownloadHelper): ByteArray

    /**
     * Function that will request the latest information about a particular Exo Download.
     *
     * @param download Instance of the exo download
     * @return Result object with the actual license information
     */
    suspend fun requestLicenseInfo(download: Download): Result<LicenseInfo, Error>

    /**
     * Function to refresh a license for a particular download
     *
     * @param download Instance of the exo download
     * @return Result object with the actual license data
     */
    suspend fun renewLicense(download: Download): Result<ByteArray, Error>

    /**
     * Function to delete a license for a particular download
     *
     * @param download Instance of the exo download
     * @return Result object that tells whether this license has been deleted
     */
    suspend fun purgeLicense(download: Download): Result<Unit, Error>
}
