/*
 * Answers ExoPlayer's DRM license requests by asking a DRMDelegate first and using plain HTTP
 * license fetching only when the delegate returns no bytes. executeKeyRequest builds a
 * DRMKeyRequest with scheme-specific headers, passes it to the delegate, and blocks until
 * onLicenseResponse records the reply or error and opens the condition. A delegate error is thrown
 * as ErrorfulException. Provisioning always goes straight to HTTP.
 */
package com.ixletor.vstb7.player.internal.drm

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.drm.ExoMediaDrm
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback
import com.google.android.exoplayer2.drm.MediaDrmCallback
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.util.ConditionVariable
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.drm.DRMDelegate
import com.ixletor.vstb7.player.drm.DRMKeyRequest
import com.ixletor.vstb7.player.internal.exo.error.ErrorfulException
import java.util.UUID
import kotlin.jvm.internal.Ref

class LicenseDrmCallback(
        private val contentUrl: String,
        private val defaultLicenseUrl: String,
        dataSourceFactory: HttpDataSource.Factory,
        private val drmRequestDelegate: DRMDelegate,
        private val httpMediaDrmCallback: HttpMediaDrmCallback = HttpMediaDrmCallback(defaultLicenseUrl, dataSourceFactory)
) : MediaDrmCallback {

    override fun executeKeyRequest(uuid: UUID, request: ExoMediaDrm.KeyRequest): ByteArray {
        // Ref holders let the delegate's callback write results that are read after the wait;
        // starting from an empty array means the HTTP fallback is used if no bytes arrive.
        val response = Ref.ObjectRef<ByteArray>()
        response.element = ByteArray(0)
        val error = Ref.ObjectRef<Error?>()

        //Sync block responsible for checking the 'remote' DRM Authorization; each request waits on its own condition
        val licenseReady = ConditionVariable()
        val drmKeyRequest = buildKeyRequest(request, uuid)

        drmRequestDelegate.onKeyResponseRequired(contentUrl, drmKeyRequest) { keyResponse, errorInfo ->
            onLicenseResponse(licenseReady, response, error, keyResponse, errorInfo)
        }
        // Blocks the calling thread until onLicenseResponse opens the condition; if the delegate
        // answered synchronously, it is already open and this returns at once.
        licenseReady.block()

        //If got an error, notify it
        error.element?.let {
            throw ErrorfulException(it)
        }

        //If got a response, reply to DRM
        return  if(response.element.isNotEmpty()) response.element else httpMediaDrmCallback.executeKeyRequest(uuid, request)
    }


    override fun executeProvisionRequest(uuid: UUID, request: ExoMediaDrm.ProvisionRequest): ByteArray {
        return httpMediaDrmCallback.executeProvisionRequest(uuid, request)
    }

    private fun onLicenseResponse(licenseReady: ConditionVariable, response: Ref.ObjectRef<ByteArray>, error: Ref.ObjectRef<Error?>, keyResponse: ByteArray?, errorInfo: Error?) {
        // A null key response becomes an empty array, which executeKeyRequest treats as a request
        // for the HTTP fallback.
        response.element = (keyResponse ?:  byteArrayOf())
        error.element = errorInfo
        licenseReady.open()
    }

    private fun buildKeyRequest(request: ExoMediaDrm.KeyRequest, uuid: UUID): DRMKeyRequest {
        val headers = mutableMapOf<String, String>()
        // PlayReady requests are sent as XML, ClearKey as JSON, and other schemes as raw bytes, so
        // the server knows how to read request.data.
        val contentType = when (uuid) {
            C.PLAYREADY_UUID -> "text/xml"
            C.CLEARKEY_UUID -> "application/json"
            else -> "application/octet-stream"
        }
        headers["Content-Type"] = contentType

        if (C.PLAYREADY_UUID == uuid) {
            headers["SOAPAction"] = "http://schemas.microsoft.com/DRM/2007/03/protocols/AcquireLicense"
        }

        // Uses the constructor's default when the key request carries an empty URL.
        val licenseServerUrl = if (request.licenseServerUrl.isEmpty()) defaultLicenseUrl else request.licenseServerUrl
        return DRMKeyRequest(licenseServerUrl, request.data, headers)
    }
}
