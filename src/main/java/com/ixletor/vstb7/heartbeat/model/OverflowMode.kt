package com.ixletor.vstb7.heartbeat.model

/**
 * Phase of an overflow live event; heartbeats move it PRE_EVENT -> EVENT -> POST_EVENT.
 */
public enum class OverflowMode {
    PRE_EVENT,
    EVENT,
    POST_EVENT
}
