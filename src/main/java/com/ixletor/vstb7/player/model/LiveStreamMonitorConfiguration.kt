package com.ixletor.vstb7.player.model

/**
 * LiveStreamMonitorConfiguration holds configuration values required to monitor a live stream
 */
data class LiveStreamMonitorConfiguration (
    var monitoringTimeIntervalMs : Int = DEFAULT_MONITORING_TIME_INTERVAL_MS,
    var liveEdgePositionThreshold : Int = DEFAULT_LIVE_EDGE_POSITION_THRESHOLD,
    var currentWindowBufferedPositionThreshold : Int = DEFAULT_CURRENT_WINDOW_BUFFERED_POSITION_THRESHOLD
)
