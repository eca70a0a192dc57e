/*
 * Describes one media download and is built through a fluent Builder. The Builder gathers the URL,
 * stream type, DRM settings, preferred video bitrate, audio and text languages, metadata,
 * expiration and id. build() validates the URL and the license URL, packs the track preferences
 * into a DownloadStreamPreference and creates the immutable request. The constructor is internal,
 * so code outside the module cannot call it directly.
 */
package com.ixletor.vstb7.player.offline.model

import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.player.model.TrackVariantInfo

data class DownloadRequest internal constructor(
        val mediaURL: String,
        val mediaType: MediaType,
        val drmLicenseURL: String?,
        val drmScheme: DRMScheme,
        val downloadStreamPreference: DownloadStreamPreference,
        val metadata: String,
        val id: String = mediaURL,
        val expiration: Long
) {
    /**
     * Each setter mutates this builder and returns it for chaining. build() can be called more
     * than once, and later builds see every earlier setter call.
     */
    class Builder {
        private var mediaURL: String = ""
        private var mediaType: MediaType = MediaType.DASH
        /**
         * Because the default scheme is WIDEVINE, build() demands a license URL unless
         * drmScheme(DRMScheme.NONE) is called.
         */
        private var drmScheme: DRMScheme = DRMScheme.WIDEVINE
        private var drmLicenseURL: String? = null
        private var preferredVideoVariantBuilder: TrackVariantInfo.Builder = TrackVariantInfo.videoBuilder()
        private val preferredAudioVariants: MutableList<TrackVariantInfo> = ArrayList()
        private val preferredTextVariants: MutableList<TrackVariantInfo> = ArrayList()
        private var metadata: String = ""
        private var expiration: Long = 0
        /**
         * Left empty, build() uses mediaURL as the id.
         */
        private var downloadID: String = ""

        /**
         * Each call replaces the video preference, so only the last bitrate passed is kept.
         */
        fun preferredVideoBitrate(videoBitrate: Int): Builder {
            this.apply {
                preferredVideoVariantBuilder = TrackVariantInfo.videoBuilder().bitRate(videoBitrate)
            }
            return this
        }

        fun addPreferredAudioLanguage(languageCode: String): Builder {
            this.apply {

                // Only the length is checked: "en" or "eng" passes, while "english" throws before
                // the list changes. Codes accumulate in call order, and duplicates are kept.
                if (languageCode.length == 2 || languageCode.length == 3) {
                    preferredAudioVariants.add(TrackVariantInfo.audioBuilder().languageCode(languageCode).build())
                } else {
                    throw IllegalStateException("Please pass valid ISO 639-1 (or) ISO 639-2 Language code")
                }
            }
            return this
        }

        fun addPreferredTextLanguage(languageCode: String): Builder {

            this.apply {
                // Applies the same length-only check as the audio languages.
                if (languageCode.length == 2 || languageCode.length == 3) {
                    preferredTextVariants.add(TrackVariantInfo.textBuilder().languageCode(languageCode).build())
                } else {
                    throw IllegalStateException("Please pass valid ISO 639-1 (or) ISO 639-2 Language code")
                }
            }
            return this
        }

        fun expiration(expiration: Long): Builder {
            this.apply {
                // Stored as given, with no range check. It stays 0 if never set.
                this.expiration = expiration
            }
            return this
        }

        fun id(id: String): Builder {
            this.apply {
                this.downloadID = id
            }
            return this
        }

        fun mediaURL(url: String): Builder {
            this.apply {
                mediaURL = url
            }
            return this
        }

        fun mediaType(type: MediaType): Builder {
            this.apply {
                mediaType = type
            }
            return this
        }

        fun drmScheme(scheme: DRMScheme): Builder {
            this.apply {
                drmScheme = scheme
            }
            return this
        }

        fun drmLicenseURL(url: String): Builder {
            this.apply {
                drmLicenseURL = url
            }
            return this
        }

        fun metadata(metadata: String): Builder {
            this.apply {
                this.metadata = metadata
            }
            return this
        }

        fun build(): DownloadRequest {

            // isBlank rejects whitespace-only URLs such as "  ", not only empty ones.
            if (mediaURL.isBlank()) {
                throw IllegalStateException("MediaURL cannot be empty ")
            }

            // With NONE, the license URL may stay null or blank. Any other scheme throws unless a
            // non-blank URL was set.
            if (drmScheme != DRMScheme.NONE) {
                if (drmLicenseURL.isNullOrBlank()) {
                    throw IllegalStateException("License URL is required for a Protected Content")
                }
            }

            // toTypedArray copies the current lists, so later addPreferred calls on this builder
            // do not change this request.
            val downloadStreamPreference = DownloadStreamPreference(
                    preferredVideoVariantBuilder.build(),
                    preferredAudioVariants.toTypedArray(),
                    preferredTextVariants.toTypedArray())

            // A null license URL, possible only with scheme NONE, is stored as an empty string. A
            // blank downloadID makes the id equal mediaURL.
            return DownloadRequest(
                    mediaURL = mediaURL,
                    mediaType = mediaType,
                    drmLicenseURL = drmLicenseURL ?: "",
                    drmScheme = drmScheme,
                    downloadStreamPreference = downloadStreamPreference,
                    metadata = metadata,
                    expiration = expiration,
                    id = downloadID.ifBlank { mediaURL })
        }
    }
}
