package com.ixletor.vstb7.heartbeat.error

/**
 * Heartbeat component error codes; callers OR in the server category (0x20000).
 */
public enum class HeartbeatErrorCodes(val errorCode: Int, val errorMessage: String) {
    BLACKOUT_DENY_FAILURE(0x301, "Playback denied by blackout"),
    BLACKOUT_ALLOW_UPGRADE_FAILURE(0x302, "Playback blacked out: an upgrade is required")
}
