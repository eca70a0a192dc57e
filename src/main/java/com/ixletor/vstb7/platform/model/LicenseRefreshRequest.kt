/*
 * Carries the JSON body of a license refresh request. Moshi reads and writes it through
 * LicenseRefreshRequestJsonAdapter, as @JsonClass(generateAdapter = true) asks. The nested Builder
 * collects settings through chained setters and copies them into the immutable data class only
 * when build() is called. build() takes both device fields from a PlatformClient.
 */
package com.ixletor.vstb7.platform.model

import com.ixletor.vstb7.platform.PlatformClient
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LicenseRefreshRequest(
    val deviceName: String,
    val deviceId: String,
    val contentId: String,
    val drm: DrmType,
    val delivery: Delivery,
    val licenseUrl: String,
    val licenseRefreshToken: String
) {
    /**
     * Setters may be called in any order and more than once; the last value set wins. Fields never
     * set fall back to the defaults below.
     */
    class Builder {
        private var platformClient: PlatformClient = PlatformClient.Default
        private var contentId = ""
        private var drm = DrmType.WIDEVINE
        private var delivery = Delivery.STREAMING
        private var licenseUrl = ""
        private var licenseRefreshToken = ""

        fun platformClient(platformClient: PlatformClient): Builder {
            return apply { this.platformClient = platformClient }
        }

        fun contentId(contentId: String): Builder {
            return apply { this.contentId = contentId }
        }

        fun drm(drm: DrmType): Builder {
            return apply { this.drm = drm }
        }

        fun delivery(delivery: Delivery): Builder {
            return apply { this.delivery = delivery }
        }

        fun licenseUrl(licenseUrl: String): Builder {
            return apply { this.licenseUrl = licenseUrl }
        }

        fun licenseRefreshToken(licenseRefreshToken: String): Builder {
            return apply { this.licenseRefreshToken = licenseRefreshToken }
        }

        /**
         * deviceName comes from platformClient.type and deviceId from platformClient.id. Both are
         * read here at build time, not when platformClient() was called.
         */
        fun build(): LicenseRefreshRequest {
            return LicenseRefreshRequest(
                platformClient.type,
                platformClient.id,
                contentId,
                drm,
                delivery,
                licenseUrl,
                licenseRefreshToken
            )
        }
    }
}
