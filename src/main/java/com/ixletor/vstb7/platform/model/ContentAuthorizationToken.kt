/*
 * Holds the authorization returned for one piece of content: where its stream and license live,
 * its DRM and media format, heartbeat and blackout settings, live-event and pre/post-slate timing,
 * and keyframe data. Moshi builds it from JSON, with each @Json name mapping a wire key onto a
 * differently spelled property.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The generated adapter puts an empty string in licenseURL and NONE in drmType when those keys are
 * absent. A missing or null contentId, contentUrl or mediaFormat fails parsing, because those
 * properties are non-null and have no default. The live and slate times stay as unparsed strings.
 */
@JsonClass(generateAdapter = true)
data class ContentAuthorizationToken(
    @Json(name = "contentId")
    val contentID: String,
    @Json(name = "contentUrl")
    val contentURL: String,
    @Json(name = "licenseUrl")
    val licenseURL: String = "",
    @Json(name = "licenseToken")
    val licenseTokens: List<LicenseToken>?,
    @Json(name = "mediaFormat")
    val mediaType: MediaType,
    @Json(name = "drm")
    val drmType: DrmType = DrmType.NONE,
    @Json(name = "licenseProvider")
    val licenseProvider: LicenseProvider?,
    @Json(name = "rentalExpiryTime")
    val rentalExpiryTimeMs: Long?,
    @Json(name = "heartbeatFlag")
    val heartbeatFlag: Boolean?,
    @Json(name = "heartbeatToken")
    val heartbeatToken: String?,
    @Json(name = "heartbeatFreq")
    val heartbeatFrequencyMs: Long?,
    @Json(name = "blackoutUrl")
    val blackoutUrl: String?,
    @Json(name = "blackoutAction")
    val blackoutAction: BlackoutAction?,
    @Json(name = "ssaiEnabled")
    val ssaiEnabled: Boolean?,
    @Json(name = "liveStartTime")
    val liveStartTime: String?,
    @Json(name = "liveEndTime")
    val liveEndTime: String?,
    @Json(name = "livePlaybackMode")
    val livePlaybackMode: PlaybackMode?,
    @Json(name = "liveEventType")
    val liveEventType: String?,
    @Json(name = "preSlateStartTime")
    val preSlateStartTime: String?,
    @Json(name = "preSlateEndTime")
    val preSlateEndTime: String?,
    @Json(name = "preSlateContentUrl")
    val preSlateContentUrl: String?,
    @Json(name = "postSlateStartTime")
    val postSlateStartTime: String?,
    @Json(name = "postSlateEndTime")
    val postSlateEndTime: String?,
    @Json(name = "postSlateContentUrl")
    val postSlateContentUrl: String?,
    @Json(name = "licenseRefreshToken")
    val licenseRefreshToken: String?,
    @Json(name = "keyframe")
    val keyframeMetadata: KeyframeMetadata? = null,
    @Json(name = "streamId")
    val streamID: String?
)
