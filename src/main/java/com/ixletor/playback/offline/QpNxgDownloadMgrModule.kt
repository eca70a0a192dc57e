/*
 * Exposes a shared offline download manager to React Native JavaScript as the module named
 * "QpNxgDownloadManager". Construction reuses the manager's existing instance, or creates one with
 * the platform's default DRM delegate. Each bridged method forwards to that manager and settles
 * the JS promise. Download lists and enqueue results are converted to JS shapes first, and
 * safelyPromise turns thrown exceptions into rejections. Enqueue, purge and shutdown run on a
 * background IO scope; events reach JS only between attachListener and detachListener calls.
 */
package com.ixletor.playback.offline

import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.ixletor.toErrorJS
import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.platform.player.PlatformPlayer
import com.ixletor.vstb7.player.offline.DownloadManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class QpNxgDownloadMgrModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
    /**
     * SupervisorJob keeps one failed launched job from cancelling the scope, so later enqueue,
     * purge or shutdown calls can still launch.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val downloadManager: DownloadManager
    private val downloadManagerListener: DownloadManagerListener
    val logger = FoundationFactory.defaultPlatformFactory()
        .loggerWith {
            tag("RN-FL-NXG-PLAYER")
            maxVerboseLevel(Logger.Level.WARN)
            prefixCallSiteInfo(true)
        }

    init {

        Log.i(TAG, "Download Manager Module created")

        // The manager is process-wide, so a second module instance picks up the one already
        // created instead of building another.
        var downloadManagerInst: DownloadManager? = DownloadManager.getInstance()
        if (downloadManagerInst == null) {
            downloadManagerInst =
                DownloadManager.create(
                    reactContext.applicationContext,
                    drmDelegate = PlatformPlayer.defaultDRMDelegate(logger),
                )
            // Downloads are resumed only when this module creates the manager; an instance that
            // already exists keeps its current paused or running state.
            downloadManagerInst.resumeDownloads()
        }

        downloadManager = downloadManagerInst

        // One listener object is kept for the module's lifetime, so detachListener removes the
        // same instance that attachListener added.
        downloadManagerListener = DownloadManagerListener(reactContext)
    }

    override fun getName(): String {
        return "QpNxgDownloadManager"
    }

    // Methods

    @ReactMethod
    fun isInitialized(promise: Promise) {
        promise.resolve(downloadManager.isInitialized)
    }

    @ReactMethod
    fun attachListener(promise: Promise) {
        Log.i(TAG, "attaching listener")
        downloadManager.addListener(downloadManagerListener)
        promise.resolve(null)
    }

    @ReactMethod
    fun detachListener(promise: Promise) {
        Log.i(TAG, "detaching listener")
        downloadManager.removeListener(downloadManagerListener)
        promise.resolve(null)
    }

    @ReactMethod
    fun getCurrentDownloads(promise: Promise) {
        safelyPromise(promise) {
            promise.resolve(toDownloadArrayJS(downloadManager.currentDownloads))
        }
    }

    @ReactMethod
    fun getAllDownloads(promise: Promise) {
        safelyPromise(promise) {
            promise.resolve(toDownloadArrayJS(downloadManager.allDownloads))
        }
    }

    @ReactMethod
    fun pauseDownloads(promise: Promise) {
        safelyPromise(promise) {
            downloadManager.pauseDownloads()
            promise.resolve(null)
        }
    }

    @ReactMethod
    fun resumeDownloads(promise: Promise) {
        safelyPromise(promise) {
            downloadManager.resumeDownloads()
            promise.resolve(null)
        }
    }

    @ReactMethod
    fun enqueueDownload(downloadRequestJS: ReadableMap, promise: Promise) {
        val downloadRequest = downloadRequestFrom(downloadRequestJS)
        coroutineScope.launch {
            val start = System.currentTimeMillis()
            safelyPromise(promise) {
            // A Failure result is rejected with code "-1" and the converted error, while an
            // exception thrown by enqueueDownload is rejected by safelyPromise instead.
            when (val result = downloadManager.enqueueDownload(downloadRequest)) {
                is Result.Success -> {
                    promise.resolve(toDownloadJS(result.value))
                }

                is Result.Failure -> {
                    promise.reject("-1", toErrorJS(result.value))
                }
            }
            }
            // The time is cut down to whole seconds, so an enqueue taking 1999 ms logs "took 1
            // seconds".
            val end = System.currentTimeMillis()
            Log.i(
                TAG,
                "took ${
                    TimeUnit.MILLISECONDS.toSeconds(
                        (end - start),
                    )
                } seconds for enqueue",
            )
        }

    }

    @ReactMethod
    fun pauseDownload(downloadID: String, promise: Promise) {
        // The id is matched by scanning every known download; an unknown id pauses nothing, but
        // the promise still resolves with null.
        downloadManager.allDownloads.find { d -> d.id == downloadID }?.apply {
            downloadManager.pauseDownload(this)
        }
        promise.resolve(null)
    }

    @ReactMethod
    fun resumeDownload(downloadID: String, promise: Promise) {
        // As with pauseDownload, an id that matches no download still resolves the promise without
        // resuming anything.
        downloadManager.allDownloads.find { d -> d.id == downloadID }?.apply {
            downloadManager.resumeDownload(this)
        }
        promise.resolve(null)
    }

    @ReactMethod
    fun purgeDownload(downloadID: String, promise: Promise) {
        coroutineScope.launch {
            downloadManager.allDownloads.find { d -> d.id == downloadID }?.apply {
                downloadManager.purgeDownload(this)
            }
            promise.resolve(null)
        }
    }

    @ReactMethod
    fun shutdown(promise: Promise) {
        coroutineScope.launch {
            downloadManager.shutdown()
            promise.resolve(null)
        }
    }

    /**
     * Being inline lets the block resolve the promise directly. Any Exception it throws becomes a
     * rejection, and the block's return value is discarded.
     */
    private inline fun <T> safelyPromise(
        promise: Promise,
        block: () -> T,
    ) {
        try {
            block()
        } catch (exception: Exception) {
            promise.reject(exception)
        }
    }

    companion object {
        private const val TAG = "QpNxgDownloadManager"
    }
}
