package com.ixletor.vstb7.cast.model

import com.squareup.moshi.JsonClass

/**
 * POJO with meta data for playing an asset.
 *
 * @param userAuthToken the user authorization token
 * @param platformAsset POJO representing the platform asset
 * @param headers Optional headers
 * @param flAnalyticsData Optional analytics metadata
 * @param videoAnalyticsData Optional video analytics metadata
 */
@JsonClass(generateAdapter = true)
data class CastAsset(
    val userAuthToken: String,
    val platformAsset: CastPlatformAsset,
    val headers: Map<String, String>? = null,
    val flAnalyticsData: Map<String, Any>? = null,
    val videoAnalyticsData: Map<String, Any>? = null
)
