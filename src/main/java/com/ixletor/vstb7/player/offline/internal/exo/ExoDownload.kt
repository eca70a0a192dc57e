/*
 * Adapts an ExoPlayer download record to the app's Download interface. The request's custom data
 * bytes are parsed once, at construction, as a JSON object. The offline key set, app metadata and
 * expiration are read from that object on each access. The id, URL, state and progress come
 * straight from the wrapped record. If the data is not valid JSON, an error goes to the optional
 * logger, and the JSON-backed values fall back to an empty array, an empty string or zero.
 */
package com.ixletor.vstb7.player.offline.internal.exo

import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.offline.Download
import com.ixletor.vstb7.player.offline.model.DownloadState
import com.ixletor.vstb7.util.decodeBase64
import org.json.JSONException
import org.json.JSONObject

internal class ExoDownload(
        private val exoDownload: com.google.android.exoplayer2.offline.Download,
        logger: Logger?
) : Download {

    /**
     * Kotlin's String(ByteArray) decodes the bytes as UTF-8. A null result makes the JSON-backed
     * getters return defaults instead of throwing on each access.
     */
    private val metadataJson: JSONObject? = try {
        JSONObject(String(exoDownload.request.data))
    } catch (e: JSONException) {
        logger?.error(ParseErrorMessage)
        null
    }

    val download get() = exoDownload

    val offlineKeySet: ByteArray get() {
        // The stored key set is Base64 text and is decoded on every access. It falls back to an
        // empty array when the data could not be parsed.
        return metadataJson?.optString("com.ixletor.vstb7.downlaod.OFFLINE_KEYSET_ID", "")?.let { it.decodeBase64() } ?: byteArrayOf()
    }

    override val id: String
        get() = exoDownload.request.id

    override val mediaURL: String
        get() = exoDownload.request.uri.toString()

    /**
     * Several ExoPlayer states collapse into one app state: queued and restarting both show as
     * QUEUED, and stopped shows as PAUSED. Any state not listed becomes STALE.
     */
    override val state: DownloadState
        get() = when (exoDownload.state) {
            com.google.android.exoplayer2.offline.Download.STATE_DOWNLOADING -> DownloadState.DOWNLOADING
            com.google.android.exoplayer2.offline.Download.STATE_QUEUED,
            com.google.android.exoplayer2.offline.Download.STATE_RESTARTING -> DownloadState.QUEUED
            com.google.android.exoplayer2.offline.Download.STATE_COMPLETED -> DownloadState.COMPLETED
            com.google.android.exoplayer2.offline.Download.STATE_REMOVING -> DownloadState.REMOVING
            com.google.android.exoplayer2.offline.Download.STATE_STOPPED -> DownloadState.PAUSED
            com.google.android.exoplayer2.offline.Download.STATE_FAILED -> DownloadState.FAILED
            else -> DownloadState.STALE
        }

    override val progressPercent: Float
        get() = exoDownload.percentDownloaded

    override val metadata: String
        get() = metadataJson?.optString("com.ixletor.vstb7.download.APP_METADATA", "") ?: ""

    /**
     * Returns 0 when parsing failed at construction.
     */
    override val expiration: Long
        get() = metadataJson?.getLong("com.ixletor.vstb7.downlaod.APP_EXPIRATION") ?: 0

    override fun toString(): String {
        return "id: $id, mediaURL: $mediaURL, state: $state, progress: $progressPercent, metadata: $metadata, expiration: $expiration"
    }

    /**
     * Passed to the logger as a function object rather than a String, so the logger decides when
     * to build the message.
     */
    private object ParseErrorMessage : () -> String {
        override fun invoke(): String {
            return "Download parsing failed. Returning default values."
        }
    }
}
