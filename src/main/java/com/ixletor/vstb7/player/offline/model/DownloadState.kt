package com.ixletor.vstb7.player.offline.model

/**
 * State of a download.
 */
enum class DownloadState {
    QUEUED, DOWNLOADING, PAUSED, COMPLETED, FAILED, REMOVING, STALE
}
