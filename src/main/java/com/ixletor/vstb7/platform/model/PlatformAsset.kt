/*
 * Holds one asset's playback request. Omitted values default to Widevine DRM, streaming delivery,
 * medium quality, SSAI left enabled and null for the rest.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PlatformAsset(
    val mediaID: String,
    val mediaType: MediaType,
    val consumptionType: ConsumptionType,
    val catalogType: String,
    val drmType: DrmType = DrmType.WIDEVINE,
    val delivery: Delivery = Delivery.STREAMING,
    val quality: Quality? = Quality.MEDIUM,
    val playbackMode: PlaybackMode? = null,
    val eventId: String? = null,
    val startTime: String? = null,
    val endTime: String? = null,
    val disableSsai: Boolean = false,
)
