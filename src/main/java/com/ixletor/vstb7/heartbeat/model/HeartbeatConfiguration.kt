/*
 * Holds the heartbeat settings, where only the two endpoint URLs are required. The defaults give a
 * 60-second sync interval, two allowed failures and a 15-minute post-event slate.
 */
package com.ixletor.vstb7.heartbeat.model

public data class HeartbeatConfiguration(
    val streamConcurrencyEndPointURL: String,
    val heartbeatEndPointURL: String,
    val heartbeatSyncIntervalMs: Long = 60_000L,
    val heartbeatMaxAllowedFailures: Int = 2,
    val recordBookmark: Boolean = false,
    val showPostEventSlateTimeMs: Long = 900_000L,
    val stopPlayerOnStreamTimelineEvent: Boolean = true,
    val multiStreamMode: Boolean = false,
)
