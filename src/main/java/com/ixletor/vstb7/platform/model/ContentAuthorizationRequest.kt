/*
 * Models the JSON body of a content authorization request, with a mutable builder that assembles
 * it. Moshi generates the adapter and writes each property under the key in its @Json annotation,
 * so several keys differ from the property names: deviceType goes out as "deviceName", mediaType
 * as "mediaFormat" and consumptionType as "contentTypeId". The Builder takes values one field at a
 * time, or in bulk from a device PlatformClient, a proxy PlatformClient and a PlatformAsset. Later
 * calls overwrite earlier ones, so call order decides which value wins. build() checks the
 * required values and turns the Boolean SSAI flag into the String the request carries.
 */
package com.ixletor.vstb7.platform.model

import com.ixletor.vstb7.platform.PlatformClient
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * disableSSAI is a String on the wire. The builder fills it with its Boolean's toString(), so the
 * value is "true" or "false", or "null" when the asset supplied a null flag.
 */
@JsonClass(generateAdapter = true)
data class ContentAuthorizationRequest(
    @Json(name = "deviceName") val deviceType: String,
    @Json(name = "deviceId") val deviceID: String,
    @Json(name = "deviceManufacturer") val deviceManufacturer: String? = null,
    @Json(name = "deviceModelName") val deviceModelName: String? = null,
    @Json(name = "deviceModelNumber") val deviceModelNumber: String? = null,
    @Json(name = "deviceYear") val deviceYear: String? = null,
    @Json(name = "deviceOs") val deviceOs: String? = null,
    @Json(name = "deviceOsVersion") val deviceOsVersion: String? = null,
    @Json(name = "proxyDeviceId") val proxyDeviceID: String? = null,
    @Json(name = "contentId") val contentID: String,
    @Json(name = "mediaFormat") val mediaType: MediaType,
    @Json(name = "contentTypeId") val consumptionType: ConsumptionType,
    @Json(name = "catalogType") val catalogType: String,
    @Json(name = "drm") val drmType: DrmType,
    @Json(name = "delivery") val delivery: Delivery = Delivery.STREAMING,
    @Json(name = "quality") val quality: Quality?,
    @Json(name = "playbackMode") val playbackMode: PlaybackMode? = null,
    @Json(name = "eventId") val eventId: String? = null,
    @Json(name = "startTime") val startTime: String? = null,
    @Json(name = "endTime") val endTime: String? = null,
    @Json(name = "disableSsai") val disableSSAI: String? = "false",
) {
    /**
     * Unless overridden, the builder starts as a mobile device requesting DASH media with Widevine
     * DRM over streaming delivery. contentID, consumptionType and catalogType have no usable
     * default and must be set before build().
     */
    class Builder {
        private var deviceType = PlatformClient.MOBILE_DEVICE
        private var deviceID = ""
        private var deviceManufacturer: String? = null
        private var deviceModelName: String? = null
        private var deviceModelNumber: String? = null
        private var deviceYear: String? = null
        private var deviceOs: String? = null
        private var deviceOsVersion: String? = null
        private var proxyDeviceType = "chromecast"
        /**
         * Defaults to an empty string rather than null, so a request built without a proxy still
         * carries a "proxyDeviceId" value.
         */
        private var proxyDeviceID = ""
        private var contentID = ""
        private var consumptionType: ConsumptionType? = null
        private var catalogType: String? = null
        private var mediaType: MediaType = MediaType.DASH
        private var drmType: DrmType = DrmType.WIDEVINE
        private var delivery: Delivery = Delivery.STREAMING
        private var quality: Quality? = null
        private var playbackMode: PlaybackMode? = null
        private var eventId: String? = null
        private var startTime: String? = null
        private var endTime: String? = null
        /**
         * Kept nullable because platformAsset copies the asset's flag as is; false gives "false"
         * in the built request.
         */
        private var disableSsai: Boolean? = false

        /**
         * Copies the client's id, type and all six descriptive device fields, replacing any
         * earlier setter values even when the client's values are null. Call deviceType() or
         * deviceID() after this to override it.
         */
        fun platformClient(platformClient: PlatformClient): Builder {
            deviceID = platformClient.id
            deviceType = platformClient.type
            deviceManufacturer = platformClient.deviceManufacturer
            deviceModelName = platformClient.deviceModelName
            deviceModelNumber = platformClient.deviceModelNumber
            deviceYear = platformClient.deviceYear
            deviceOs = platformClient.deviceOs
            deviceOsVersion = platformClient.deviceOsVersion
            return this
        }

        /**
         * Of the proxy client, the id reaches the request as proxyDeviceID; the type is stored in
         * proxyDeviceType.
         */
        fun platformProxyClient(platformProxyClient: PlatformClient): Builder {
            proxyDeviceID = platformProxyClient.id
            proxyDeviceType = platformProxyClient.type
            return this
        }

        /**
         * Overwrites twelve fields at once, including quality, playbackMode, eventId and the
         * times. A null on the asset therefore clears a value set earlier through a single setter.
         * For example, quality(q) followed by platformAsset(asset) with a null quality builds with
         * quality null.
         */
        fun platformAsset(platformAsset: PlatformAsset): Builder {
            contentID = platformAsset.mediaID
            consumptionType = platformAsset.consumptionType
            catalogType = platformAsset.catalogType
            mediaType = platformAsset.mediaType
            drmType = platformAsset.drmType
            delivery = platformAsset.delivery
            quality = platformAsset.quality
            playbackMode = platformAsset.playbackMode
            eventId = platformAsset.eventId
            startTime = platformAsset.startTime
            endTime = platformAsset.endTime
            disableSsai = platformAsset.disableSsai
            return this
        }

        fun deviceType(deviceType: String): Builder {
            this.deviceType = deviceType
            return this
        }

        fun deviceID(deviceID: String): Builder {
            this.deviceID = deviceID
            return this
        }

        fun proxyDeviceID(proxyDeviceID: String): Builder {
            this.proxyDeviceID = proxyDeviceID
            return this
        }

        fun contentID(contentID: String): Builder {
            this.contentID = contentID
            return this
        }

        fun consumptionType(consumptionType: ConsumptionType): Builder {
            this.consumptionType = consumptionType
            return this
        }

        fun catalogType(catalogType: String): Builder {
            this.catalogType = catalogType
            return this
        }

        fun mediaType(mediaType: MediaType): Builder {
            this.mediaType = mediaType
            return this
        }

        fun drmType(drmType: DrmType): Builder {
            this.drmType = drmType
            return this
        }

        fun delivery(delivery: Delivery): Builder {
            this.delivery = delivery
            return this
        }

        /**
         * Accepts only non-null values, so platformAsset is the only path that can reset quality
         * to null. playbackMode, eventId, startTime and endTime behave the same way.
         */
        fun quality(quality: Quality): Builder {
            this.quality = quality
            return this
        }

        fun playbackMode(playbackMode: PlaybackMode): Builder {
            this.playbackMode = playbackMode
            return this
        }

        fun eventId(eventId: String): Builder {
            this.eventId = eventId
            return this
        }

        fun startTime(startTime: String): Builder {
            this.startTime = startTime
            return this
        }

        fun endTime(endTime: String): Builder {
            this.endTime = endTime
            return this
        }

        /**
         * Stores the flag as a Boolean; it is converted to "true" or "false" only in build().
         */
        fun disableSSAI(disableSSAI: Boolean): Builder {
            this.disableSsai = disableSSAI
            return this
        }

        /**
         * Validation happens in order. An empty contentID fails first, with IllegalStateException
         * from check(). A missing consumptionType or catalogType then fails with
         * IllegalArgumentException. For example, Builder().contentID("a").build() throws
         * "contentType must be specified". deviceID is not validated, so an empty value passes
         * through.
         */
        fun build(): ContentAuthorizationRequest {
            check(contentID.isNotEmpty()) { "contentID cannot be empty" }

            return ContentAuthorizationRequest(
                deviceType = deviceType,
                deviceID = deviceID,
                proxyDeviceID = proxyDeviceID,
                deviceManufacturer = deviceManufacturer,
                deviceModelName = deviceModelName,
                deviceModelNumber = deviceModelNumber,
                deviceYear = deviceYear,
                deviceOs = deviceOs,
                deviceOsVersion = deviceOsVersion,
                contentID = contentID,
                consumptionType = consumptionType ?: throw IllegalArgumentException("contentType must be specified"),
                catalogType = catalogType ?: throw IllegalArgumentException("catalogType must be specified"),
                mediaType = mediaType,
                drmType = drmType,
                delivery = delivery,
                quality = quality,
                playbackMode = playbackMode,
                eventId = eventId,
                startTime = startTime,
                endTime = endTime,
                disableSSAI = disableSsai.toString()
            )
        }
    }
}
