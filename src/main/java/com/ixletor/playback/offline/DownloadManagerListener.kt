package com.ixletor.playback.offline

import android.util.Log
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.ixletor.vstb7.player.offline.Download
import com.ixletor.vstb7.player.offline.DownloadManager
import java.lang.ref.WeakReference

/**
 * Download offline Listener Event
 */
const val DWL_MGR_EVENT_PROGRESS = "downloadProgress"
const val DWL_MGR_EVENT_REMOVED = "downloadRemoved"
const val DWL_MGR_EVENT_STATE_CHANGE = "downloadStateChanged"

private const val TAG = "QpNxgDownloadManager"

/**
 * The download manager listener
 */
internal class DownloadManagerListener(reactContext: ReactContext) : DownloadManager.Listener {

    /**
     * Holding the context weakly lets it be collected while the listener stays registered.
     */
    private val weakContext = WeakReference(reactContext)

    private fun getReactContext() = weakContext.get()

    override fun onDownloadProgress(download: Download) {
        Log.v(TAG, "progress: $download")
        getReactContext().sendEvent(DWL_MGR_EVENT_PROGRESS, toDownloadJS(download))
    }

    override fun onDownloadRemoved(download: Download) {
        Log.v(TAG, "removed: $download")
        getReactContext().sendEvent(DWL_MGR_EVENT_REMOVED, toDownloadJS(download))
    }

    override fun onDownloadStateChanged(download: Download) {
        Log.v(TAG, "state_change: $download")
        getReactContext().sendEvent(DWL_MGR_EVENT_STATE_CHANGE, toDownloadJS(download))
    }

    /**
     * Declared on a nullable receiver so that callbacks can pass the context straight through; a
     * null context returns before logging or emitting.
     */
    private fun ReactContext?.sendEvent(eventName: String, params: ReadableMap) {
        if (this == null) return
        Log.d(TAG, "sendEvent: >>$eventName<<")
        // JS receives these events through the RCTDeviceEventEmitter module, keyed by the event
        // names above.
        getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(eventName, params)
    }

}
