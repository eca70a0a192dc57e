/*
 * Holds the identifiers, media and DRM types, and optional playback details of a cast media asset,
 * which Moshi reads and writes as JSON.
 */
package com.ixletor.vstb7.cast.model

import com.ixletor.vstb7.platform.model.ConsumptionType
import com.ixletor.vstb7.platform.model.DrmType
import com.ixletor.vstb7.platform.model.MediaType
import com.ixletor.vstb7.platform.model.PlaybackMode
import com.squareup.moshi.JsonClass

/**
 * Properties with defaults may be absent from the JSON: initialPlaybackPositionMs then becomes -1
 * and the nullable ones become null.
 */
@JsonClass(generateAdapter = true)
data class CastPlatformAsset(
    val mediaID: String,
    val consumptionType: ConsumptionType,
    val catalogType: String,
    val mediaType: MediaType,
    var drmScheme: DrmType,
    var playbackMode: PlaybackMode? = null,
    var eventId: String? = null,
    var startTime: String? = null,
    var endTime: String? = null,
    var initialPlaybackPositionMs : Long = -1L
)
