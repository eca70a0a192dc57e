package com.ixletor.playback.offline

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.ixletor.playback.trackVariantInfoFrom
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.player.model.TrackVariantInfo
import com.ixletor.vstb7.player.offline.Download
import com.ixletor.vstb7.player.offline.model.DownloadRequest
import com.ixletor.vstb7.player.offline.model.DownloadStreamPreference

/**
 * Keys of the download map sent to JS
 */
const val DWL_MGR_DOWNLOAD_ID = "id"
const val DWL_MGR_DOWNLOAD_MEDIA_URL = "mediaURL"
const val DWL_MGR_DOWNLOAD_STATE = "state"
const val DWL_MGR_DOWNLOAD_METADATA = "metadata"
const val DWL_MGR_DOWNLOAD_EXPIRATION = "expiration"
const val DWL_MGR_DOWNLOAD_PROGRESS_PERCENT = "progressPercent"

/**
 * Keys of the download request map received from JS
 */
const val DWL_MGR_DOWNLOAD_REQ_MEDIA_URL = "mediaURL"
const val DWL_MGR_DOWNLOAD_REQ_MEDIA_TYPE = "mediaType"
const val DWL_MGR_DOWNLOAD_REQ_DRM_LICENSE_URL = "drmLicenseURL"
const val DWL_MGR_DOWNLOAD_REQ_DRM_SCHEME = "drmScheme"
const val DWL_MGR_DOWNLOAD_REQ_STREAM_PREF = "downloadStreamPreference"
const val DWL_MGR_DOWNLOAD_REQ_METADATA = "metadata"
const val DWL_MGR_DOWNLOAD_REQ_ID = "id"
const val DWL_MGR_DOWNLOAD_REQ_EXPIRATION = "expiration"

/**
 * Keys of the download stream preference map received from JS
 */
const val DWL_MGR_STREAM_PREF_VIDEO_BITRATE = "preferredVideoBitrate"
const val DWL_MGR_STREAM_PREF_AUDIO_VARIANTS = "preferredAudioVariants"
const val DWL_MGR_STREAM_PREF_TEXT_VARIANTS = "preferredTextVariants"

/**
 * Convenience function to convert a [Download] to a ReadableMap representation
 */
internal fun toDownloadJS(download: Download): WritableMap = Arguments.createMap().apply {
    putString(DWL_MGR_DOWNLOAD_ID, download.id)
    putString(DWL_MGR_DOWNLOAD_MEDIA_URL, download.mediaURL)
    // The state is sent as its enum constant name string.
    putString(DWL_MGR_DOWNLOAD_STATE, download.state.name)
    putString(DWL_MGR_DOWNLOAD_METADATA, download.metadata)
    // Expiration and progress go out as doubles, the numeric setter the bridge map offers for
    // these values.
    putDouble(DWL_MGR_DOWNLOAD_EXPIRATION, download.expiration.toDouble())
    putDouble(DWL_MGR_DOWNLOAD_PROGRESS_PERCENT, download.progressPercent.toDouble())
}

/**
 * Convenience function to convert a [Download] array to a array of ReadableMaps
 */
internal fun toDownloadArrayJS(downloads: Iterable<Download>): ReadableArray = Arguments.createArray().apply {
    // Each download is converted on its own, in iteration order.
    downloads.forEach { pushMap(toDownloadJS(it)) }
}

/**
 * Extracts a download request object from the received readable map
 */
internal fun downloadRequestFrom(downloadRequest: ReadableMap): DownloadRequest = DownloadRequest.Builder().apply {
    val mediaUrl = downloadRequest.getString(DWL_MGR_DOWNLOAD_REQ_MEDIA_URL)
    val mediaType = downloadRequest.getString(DWL_MGR_DOWNLOAD_REQ_MEDIA_TYPE)
    val licenseURL = downloadRequest.getString(DWL_MGR_DOWNLOAD_REQ_DRM_LICENSE_URL)
    val drmScheme = downloadRequest.getString(DWL_MGR_DOWNLOAD_REQ_DRM_SCHEME)
    val downloadStreamPref = downloadRequest.getMap(DWL_MGR_DOWNLOAD_REQ_STREAM_PREF)
    val metadata = downloadRequest.getString(DWL_MGR_DOWNLOAD_REQ_METADATA)
    val id = downloadRequest.getString(DWL_MGR_DOWNLOAD_REQ_ID)
    val expiration = downloadRequest.getDouble(DWL_MGR_DOWNLOAD_REQ_EXPIRATION)
    // The stream preference map may be absent, in which case downloadStreamPreferenceFrom returns
    // a default preference instead of failing.
    val streamPreference = downloadStreamPreferenceFrom(downloadStreamPref)

    // mediaURL, mediaType and drmScheme are required and throw IllegalArgumentException when null;
    // valueOf also throws when the string is not an exact, case-sensitive enum constant name.
    mediaURL(mediaUrl ?: throw IllegalArgumentException("mediaURL cannot be null"))
    mediaType(MediaType.valueOf(mediaType ?: throw IllegalArgumentException("mediaType cannot be null")))
    // Unlike the required fields, a missing license URL becomes an empty string, as missing
    // metadata does below.
    drmLicenseURL(licenseURL ?: "")
    drmScheme(DRMScheme.valueOf(drmScheme ?: throw IllegalArgumentException("drmScheme cannot be null")))
    // The double from JS is truncated toward zero, so an expiration of 1700.9 becomes 1700.
    expiration(expiration.toLong())

    // Only the bit rate of the preferred video variant reaches the builder.
    preferredVideoBitrate(streamPreference.preferredVideoVariant.bitRate)

    // Only the language code of each audio and text variant is kept, and an empty list adds no
    // languages.
    streamPreference.preferredAudioVariants.forEach { addPreferredAudioLanguage(it.languageCode) }
    streamPreference.preferredTextVariants.forEach { addPreferredTextLanguage(it.languageCode) }
    metadata(metadata ?: "")

    // An id is set only when JS sent a non-empty one; otherwise the builder's own handling
    // applies.
    if (!id.isNullOrEmpty()) {
        id(id)
    }
}.build()

/**
 * Extracts a stream preference object from the received readable map
 */
internal fun downloadStreamPreferenceFrom(downloadStreamPref: ReadableMap?): DownloadStreamPreference = downloadStreamPref?.run {

    // A null map skips this block and yields a default-constructed DownloadStreamPreference;
    // otherwise the bit rate is read as an int and both variant lists go through
    // variantsArrayFrom.
    val preferredVideoBitrate = getInt(DWL_MGR_STREAM_PREF_VIDEO_BITRATE)
    val preferredAudioVariants = getArray(DWL_MGR_STREAM_PREF_AUDIO_VARIANTS)
    val preferredTextVariants = getArray(DWL_MGR_STREAM_PREF_TEXT_VARIANTS)

    DownloadStreamPreference(
        preferredVideoVariant = TrackVariantInfo.videoBuilder().bitRate(preferredVideoBitrate).build(),
        preferredAudioVariants = variantsArrayFrom(preferredAudioVariants),
        preferredTextVariants = variantsArrayFrom(preferredTextVariants)
    )

} ?: DownloadStreamPreference()

/**
 * Extracts a variants array from the received array
 */
internal fun variantsArrayFrom(variantsArray: ReadableArray?): Array<TrackVariantInfo> = when (variantsArray?.size() ?: 0) {
    // Null and empty arrays both give an empty array, so reaching the other branch means the size
    // is non-zero and the array is non-null, and the !! there cannot fail.
    0 -> emptyArray()
    else -> {
        buildList {
            for (index in 0 until variantsArray!!.size()) {
                // Each element is read as a map and converted with trackVariantInfoFrom, keeping
                // input order.
                add(trackVariantInfoFrom(variantsArray.getMap(index)))
            }
        }.toTypedArray()
    }
}
