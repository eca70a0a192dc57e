/*
 * Lists heartbeat actions; `GRACEFUL_STOP` is the only constant.
 */
package com.ixletor.vstb7.heartbeat.model

public enum class HeartbeatAction {
    GRACEFUL_STOP,
}
