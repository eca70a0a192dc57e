package com.ixletor.playback.offline

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.ixletor.JsHost
import com.ixletor.vstb7.player.offline.DownloadManager
import com.ixletor.vstb7.player.offline.internal.exo.ExoDownload
import com.ixletor.vstb7.player.offline.internal.exo.ExoDownloadManagerAdapter
import java.time.Duration
import java.util.Properties
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers
import stubserver.StubServer

/** JS for the offline tests: a stub server, the package's modules, a device that is online and decodes the stub media. */
class OfflineHost(vararg stubConfig: Pair<String, String>) {
    val server: StubServer = StubServer(Properties(System.getProperties()).apply { stubConfig.forEach { setProperty(it.first, it.second) } }).start(0)
    val js: JsHost
    val downloads: QpNxgDownloadMgrModule

    init {
        // The DownloadManager and its database are one a process: each test makes its own, on its own application.
        ReflectionHelpers.setStaticField(DownloadManager.Companion::class.java, "internalInstance", null)
        ReflectionHelpers.setStaticField(Class.forName("com.ixletor.vstb7.player.offline.internal.exo.DownloadExtensionsKt"), "mDatabaseProvider", null)
        // Robolectric's network is connected but not validated, and it has no decoders (pass-through ones for H.264 and AAC).
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val validated = ShadowNetworkCapabilities.newInstance()
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, validated)
        JsHost.declareDecoders()
        js = JsHost()
        downloads = js.module("QpNxgDownloadManager")
        waitUntil { call { downloads.isInitialized(it) } == true }
    }

    fun call(method: (Promise) -> Unit): Any? = JsHost.JsPromise().also(method).await()

    fun url(mediaId: String) = "${server.baseUrl()}/media/$mediaId/manifest.mpd"

    /** A clear DASH download request as JS makes it; more keys (or replacements) after the id. */
    fun request(id: String, mediaId: String, vararg more: Any): ReadableMap = JsHost.map("mediaURL", url(mediaId), "mediaType", "DASH",
        "drmScheme", "NONE", "metadata", "{\"title\":\"$id\"}", "expiration", 1.9e12, "id", id, *more)

    fun enqueue(request: ReadableMap) = call { downloads.enqueueDownload(request, it) } as ReadableMap

    /** "id:STATE" of each download listed by getCurrentDownloads or getAllDownloads. */
    fun list(method: (Promise) -> Unit): List<String> =
        (call(method) as ReadableArray).toArrayList().map { (it as ReadableMap).run { "${getString("id")}:${getString("state")}" } }.sorted()

    /** The download as stored in ExoPlayer's download index. */
    internal fun stored(id: String) = ExoDownload((DownloadManager.getInstance() as ExoDownloadManagerAdapter).exoDownloadManager.downloadIndex.getDownload(id)!!, null)

    /** Waits for an event NAME whose body has these values. */
    fun event(name: String, vararg values: Pair<String, Any>): ReadableMap {
        var found: ReadableMap? = null
        waitUntil {
            found = synchronized(js.events) { js.events.filter { it[0] == name }.map { it[1] as ReadableMap } }
                .lastOrNull { body -> values.all { body.toHashMap()[it.first] == it.second } }
            found != null
        }
        return found!!
    }

    /** Pumps the main looper with the clock running, as on a device. */
    fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    /** Also disposes the platform authorizer a test configured, which is shared by the whole JVM. */
    fun close() = runCatching {
        server.stop()
        call { js.module<com.ixletor.QPNxgPlatformAuthorizerModule>("QPNxgPlatformAuthorizer").dispose(it) }
    }
}
