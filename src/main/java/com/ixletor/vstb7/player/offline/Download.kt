/*
 * Read-only view of one managed download; findCompletedDownload matches on id and on state
 * COMPLETED.
 */
package com.ixletor.vstb7.player.offline

import com.ixletor.vstb7.player.offline.model.DownloadState

/**
 * A download handled by the [DownloadManager].
 */
interface Download {
    val id: String
    val mediaURL: String
    val state: DownloadState
    val progressPercent: Float
    val metadata: String
    val expiration: Long
}
