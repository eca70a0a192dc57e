package com.ixletor.vstb7.heartbeat.model

import com.squareup.moshi.Json

/**
 * The playback mode of a live stream.
 */
public enum class PlaybackMode {
    /**
     * Payloads carry these lowercase strings, not the constant names.
     */
    @Json(name = "live")
    LIVE,
    @Json(name = "restart")
    RESTART,
    @Json(name = "catchup")
    CATCHUP
}
