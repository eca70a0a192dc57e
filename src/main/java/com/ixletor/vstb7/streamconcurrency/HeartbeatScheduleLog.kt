package com.ixletor.vstb7.streamconcurrency

/**
 * Log statement when scheduling the next heartbeat via [StreamHeartbeatHandler.scheduleNextHeartbeat].
 * @see StreamHeartbeatHandler
 */
internal val HEARTBEAT_SCHEDULE = { "Scheduling next Stream Concurrency Heartbeat" }
