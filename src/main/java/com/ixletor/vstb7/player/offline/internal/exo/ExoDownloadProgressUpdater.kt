package com.ixletor.vstb7.player.offline.internal.exo

import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

/**
 * Sends the progress of the current downloads to the adapter's listeners every 2 seconds
 *
 * @param downloadManagerAdapter Adapter that will keep track of the download listeners
 * that will be refreshed
 */
class ExoDownloadProgressUpdater (downloadManagerAdapter: ExoDownloadManagerAdapter) {

    /**
     * The thread starts in init and lives until release; all updates run on it, not on the
     * caller's thread.
     */
    private val progressThread: HandlerThread = HandlerThread("ProgressUpdater")
    /**
     * A weak reference keeps the updater from holding the adapter alive; once it is collected, the
     * update chain stops.
     */
    private val adapterRef = WeakReference<ExoDownloadManagerAdapter>(downloadManagerAdapter)
    private val adapter: ExoDownloadManagerAdapter?
        get() = adapterRef.get()

    private val handler: Handler

    init {
        progressThread.start()
        handler = Handler(progressThread.looper) { message ->
            handleUpdateMessage(message)
        }
    }

    /**
     * Shutdown the containing thread for this updater
     */
    fun release() {
        // After quit the looper cannot restart, so later startUpdates calls post nothing.
        progressThread.quit()
    }

    /**
     * Start updating progress for download
     */
    @Synchronized
    fun startUpdates() {
        // Clearing pending messages first keeps a single repeating chain, so repeated starts don't
        // speed up updates.
        handler.removeCallbacksAndMessages(null)
        handler.sendEmptyMessage(0)
    }

    /**
     * Stop updating progress for download
     */
    @Synchronized
    fun stopUpdates() {
        handler.removeCallbacksAndMessages(null)
    }

    private fun handleUpdateMessage(message: Message): Boolean {
        if (message.what == 0) {
            adapter?.run {
                exoDownloadManager.currentDownloads.forEach {
                    notifyDownloadStateListeners(it)
                }
                // Reschedules itself every 2000 ms; the chain ends when stopUpdates clears it or
                // the adapter is gone.
                handler.sendEmptyMessageDelayed(0, TimeUnit.SECONDS.toMillis(2))
            }
        }
        return true
    }
}
