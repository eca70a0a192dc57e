package com.ixletor.vstb7.heartbeat.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

// Body sent to the heartbeat endpoint; offsetMs is serialized as "offset".
@JsonClass(generateAdapter = true)
public data class HeartbeatRequest(
    @Json(name = "deviceId") val deviceId: String,
    @Json(name = "itemId") val itemId: String,
    @Json(name = "offset") val offsetMs: Long? = null,
)
