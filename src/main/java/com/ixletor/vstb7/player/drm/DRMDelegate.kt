package com.ixletor.vstb7.player.drm

import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.error.Error

/**
 * Provides the license bytes for a protected asset; the result or error goes back through the
 * callback.
 */
interface DRMDelegate {

    /**
     * Implement this function to get the DRM license
     *
     * @param assetURL              The asset that needs DRM license to be played
     * @param request               A [DRMKeyRequest] object that includes all the required information for making
     *                              the DRM client call. By default, the default license URL and the data are part of the object.
     * @param callback              Callback with the raw DRM information for decryption
     *
     */
    fun onKeyResponseRequired(assetURL: String, request: DRMKeyRequest, callback: Callback<ByteArray, Error>)

    /**
     * Offer developers ability to send adhoc headers with DRM license
     *
     * Implement this function to provide request headers that will be appended to DRM license request.
     * If not implemented, then no headers are appended to DRM license request.
     *
     * Default implementation is empty header. Ex: getDRMLicenseHeaders(): Map{@literal <String,String>} {return mMap}
     * @return [Map] DRMLicenseHeaders
     */
    suspend fun getDRMLicenseHeaders(): Map<String, String> {
        // By default no headers are added. Because this suspends, an override can await data, such
        // as a token, before the license request.
        return emptyMap()
    }
}
