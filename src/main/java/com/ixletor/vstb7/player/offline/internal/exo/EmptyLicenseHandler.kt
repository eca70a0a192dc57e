/*
 * Implements LicenseHandler without doing any license work: each of the four methods returns at
 * once, with an empty byte array, a LicenseInfo built from two zeros or Unit, and never reads the
 * request, helper or download it is given.
 */
package com.ixletor.vstb7.player.offline.internal.exo

import com.google.android.exoplayer2.offline.DownloadHelper
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.offline.Download
import com.ixletor.vstb7.player.offline.model.DownloadRequest
import com.ixletor.vstb7.player.offline.model.LicenseInfo

internal class EmptyLicenseHandler : LicenseHandler {

    /**
     * Returns a new zero-length array directly rather than a Result, because this method's
     * signature has no error path.
     */
    override suspend fun downloadLicense(request: DownloadRequest, helper: DownloadHelper): ByteArray {
        return byteArrayOf()
    }

    override suspend fun requestLicenseInfo(download: Download): Result<LicenseInfo, Error> {
        return Result.Success(LicenseInfo(0, 0))
    }

    override suspend fun renewLicense(download: Download): Result<ByteArray, Error> {
        return Result.Success(byteArrayOf())
    }

    override suspend fun purgeLicense(download: Download): Result<Unit, Error> {
        return Result.Success(Unit)
    }
}
