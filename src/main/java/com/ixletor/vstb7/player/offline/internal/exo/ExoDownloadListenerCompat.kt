/*
 * Abstract base listener for the ExoPlayer download manager. Each of its seven callbacks only
 * traces a message through the given logger. Subclasses that override a callback must call super
 * to keep its trace.
 */
package com.ixletor.vstb7.player.offline.internal.exo

import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.scheduler.Requirements
import com.ixletor.vstb7.logging.Logger

/**
 * A [DownloadManager.Listener] that traces every callback through the
 * given [Logger].
 */
abstract class ExoDownloadListenerCompat(private val exoLogger: Logger) :
    DownloadManager.Listener {

    override fun onDownloadChanged(
        downloadManager: DownloadManager,
        download: Download,
        finalException: Exception?
    ) {
        // The download and final exception are not traced; only the entry marker is.
        exoLogger.trace(DownloadChangedTrace)
    }

    override fun onDownloadRemoved(downloadManager: DownloadManager, download: Download) {
        exoLogger.trace(DownloadRemovedTrace)
    }

    override fun onDownloadsPausedChanged(downloadManager: DownloadManager, downloadsPaused: Boolean) {
        exoLogger.trace(DownloadsPausedTrace)
    }

    override fun onIdle(downloadManager: DownloadManager) {
        exoLogger.trace(IdleTrace)
    }

    override fun onInitialized(downloadManager: DownloadManager) {
        exoLogger.trace(InitializedTrace)
    }

    override fun onRequirementsStateChanged(
        downloadManager: DownloadManager,
        requirements: Requirements,
        notMetRequirements: Int
    ) {
        // This is the only callback whose arguments reach the trace: one entry holds the
        // requirements object and a second holds the unmet-requirements value.
        exoLogger.trace(RequirementsStateTrace(requirements))
        exoLogger.trace(NotMetRequirementsTrace(notMetRequirements))
    }

    override fun onWaitingForRequirementsChanged(
        downloadManager: DownloadManager,
        waitingForRequirements: Boolean
    ) {
        exoLogger.trace(WaitingForRequirementsTrace)
    }
}
