/*
 * Holds mutable download settings, with defaults of 50 tasks, 3 parallel downloads, 5 retries and
 * no unmetered-network requirement.
 */
package com.ixletor.vstb7.player.offline.model

data class DownloadProperties(
        var maxDownloadTasks: Int = 50,
        var maxParallelDownloads: Int = 3,
        var minRetryCount: Int = 5,
        var isNetworkUnmeteredRequired: Boolean = false
)
