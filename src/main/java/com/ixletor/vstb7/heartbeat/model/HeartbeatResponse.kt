package com.ixletor.vstb7.heartbeat.model

import com.ixletor.vstb7.player.event.BlackoutAction
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Represents the response data for a heartbeat operation, containing information about
 * the heartbeat token, blackout details, and live streaming metadata.
 *
 * @property heartbeatToken The token associated with the heartbeat.
 * @property blackoutUrl URL associated with blackout content if applicable.
 * @property blackoutAction Indicates the action to be taken for blackout content.
 * @property liveStartTime The start time of the live stream.
 * @property liveEndTime The end time of the live stream.
 * @property livePlaybackMode Specifies the playback mode for the live stream.
 * @property heartbeatAction Specifies what action needs to be taken.
 *
 */
@JsonClass(generateAdapter = true)
public data class HeartbeatResponse(
    @Json(name = "heartbeatToken") val heartbeatToken: String? = null,
    @Json(name = "blackoutUrl") val blackoutUrl: String? = null,
    @Json(name = "blackoutAction") val blackoutAction: BlackoutAction? = null,
    @Json(name = "liveStartTime") val liveStartTime: String? = null,
    @Json(name = "liveEndTime") val liveEndTime: String? = null,
    @Json(name = "livePlaybackMode") val livePlaybackMode: PlaybackMode? = null,
    @Json(name = "heartbeatAction") val heartbeatAction: HeartbeatAction? = null
)
