package com.ixletor.vstb7.streamconcurrency

/**
 * Log statement when performing the Heartbeat and before calling [StreamConcurrencyService.putStream].
 * @see StreamHeartbeatHandler
 */
internal val HEARTBEAT_PUT = { "heartbeat stream put" }
