/*
 * Drives the download module the way JS would, through a fresh OfflineHost per test: module
 * methods are called through promises, and the host waits on the events the module emits or polls
 * its list calls. Each host brings its own stub server, a validated network and a download manager
 * that has finished initializing. tearDown closes the host, which stops the server and disposes
 * the platform authorizer shared by the JVM. The tests cover attaching and detaching the listener,
 * pausing and resuming single downloads and the whole queue, purging, shutdown, and playing a
 * finished download from the cache once the server is gone.
 */
package com.ixletor.playback.offline

import com.ixletor.JsHost
import com.ixletor.playback.QpNxgPlayerModule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QpNxgDownloadMgrModuleTest {
    /**
     * Each test must assign this before anything can throw, because tearDown reads it and an
     * unassigned lateinit property throws on access.
     */
    private lateinit var host: OfflineHost

    @After
    fun tearDown() {
        host.close()
    }

    @Test
    fun attachedListenerHearsProgressAndCompletionOfAnEnqueuedDownload() {
        // The extra pair goes only into this host's copy of the system properties for its stub
        // server, and this test expects to see a DOWNLOADING progress event before completion.
        host = OfflineHost("stub.mediaDelayMs" to "200")
        host.call { host.downloads.attachListener(it) }
        // The map must match exactly, so enqueue echoes id, URL, metadata and expiration with
        // state QUEUED and 0 progress, and mediaType and drmScheme from the request are not in it.
        val queued = host.enqueue(host.request("dl-a", "media-1")).toHashMap()
        assertEquals(mapOf("id" to "dl-a", "mediaURL" to host.url("media-1"), "state" to "QUEUED", "metadata" to "{\"title\":\"dl-a\"}",
            "expiration" to 1.9e12, "progressPercent" to 0.0), queued)
        // event pumps the main looper for up to 20 s and takes the last recorded event whose body
        // has all the given values.
        host.event("downloadProgress", "id" to "dl-a", "state" to "DOWNLOADING")
        assertEquals(100.0, host.event("downloadStateChanged", "id" to "dl-a", "state" to "COMPLETED").getDouble("progressPercent"), 0.0)

        // After detaching, the event count is frozen: the second download is followed by polling
        // getAllDownloads instead of events, and the count must not grow.
        host.call { host.downloads.detachListener(it) }
        val heard = host.js.events.size
        host.enqueue(host.request("dl-b", "media-2"))
        host.waitUntil { "dl-b:COMPLETED" in host.list { host.downloads.getAllDownloads(it) } }
        assertEquals(heard, host.js.events.size)
    }

    @Test
    fun pausedDownloadWaitsWhileTheOthersRunAndIsListedAsCurrentUntilResumedToCompletion() {
        host = OfflineHost()
        host.call { host.downloads.attachListener(it) }
        // Pausing the queue before enqueueing keeps both downloads from starting, so dl-b can be
        // paused on its own before anything completes.
        host.call { host.downloads.pauseDownloads(it) }
        host.enqueue(host.request("dl-a", "media-1"))
        host.enqueue(host.request("dl-b", "media-2"))
        host.call { host.downloads.pauseDownload("dl-b", it) }
        host.event("downloadStateChanged", "id" to "dl-b", "state" to "PAUSED")
        // Resuming the queue lets dl-a finish while dl-b, paused by id, stays paused.
        host.call { host.downloads.resumeDownloads(it) }
        host.event("downloadStateChanged", "id" to "dl-a", "state" to "COMPLETED")
        // getCurrentDownloads leaves out completed downloads, while getAllDownloads keeps them,
        // and list sorts the "id:STATE" strings so the order is fixed.
        assertEquals(listOf("dl-b:PAUSED"), host.list { host.downloads.getCurrentDownloads(it) })
        assertEquals(listOf("dl-a:COMPLETED", "dl-b:PAUSED"), host.list { host.downloads.getAllDownloads(it) })

        host.call { host.downloads.resumeDownload("dl-b", it) }
        host.event("downloadStateChanged", "id" to "dl-b", "state" to "COMPLETED")
        assertEquals(listOf<String>(), host.list { host.downloads.getCurrentDownloads(it) })
    }

    @Test
    fun purgedDownloadIsRemovedAndAnUnknownIdChangesNothing() {
        host = OfflineHost()
        host.call { host.downloads.attachListener(it) }
        host.enqueue(host.request("dl-a", "media-1"))
        host.event("downloadStateChanged", "id" to "dl-a", "state" to "COMPLETED")
        host.call { host.downloads.purgeDownload("dl-a", it) }
        host.event("downloadRemoved", "id" to "dl-a")
        // The index is polled until it is empty rather than assumed empty when the removal event
        // is heard.
        host.waitUntil { host.list { host.downloads.getAllDownloads(it) }.isEmpty() }

        host.enqueue(host.request("dl-b", "media-2"))
        host.event("downloadStateChanged", "id" to "dl-b", "state" to "COMPLETED")
        // An unknown id resolves the promise with null and leaves the other download listed.
        assertNull(host.call { host.downloads.purgeDownload("no-such-download", it) })
        assertEquals(listOf("dl-b:COMPLETED"), host.list { host.downloads.getAllDownloads(it) })
    }

    @Test
    fun shutdownReleasesTheManager() {
        host = OfflineHost()
        host.call { host.downloads.shutdown(it) }
        // The OfflineHost constructor waited for isInitialized to be true, so turning false shows
        // shutdown released the manager.
        host.waitUntil { host.call { host.downloads.isInitialized(it) } == false }
    }

    @Test
    fun finishedDownloadPlaysFromTheCacheWithTheServerGone() {
        host = OfflineHost()
        host.call { host.downloads.attachListener(it) }
        host.enqueue(host.request("dl-a", "media-1"))
        host.event("downloadStateChanged", "id" to "dl-a", "state" to "COMPLETED")
        // With the server stopped, playback can only use what the download stored.
        host.server.stop()

        val player = host.js.module<QpNxgPlayerModule>("QpNxgPlayer")
        // deliveryType DOWNLOAD and downloadID point the player at the stored download under the
        // same manifest URL.
        val id = host.call { player.createPlayer(JsHost.map("mediaURL", host.url("media-1"), "mediaType", "DASH", "deliveryType", "DOWNLOAD", "downloadID", "dl-a"), it) } as Int
        host.call { player.attachListener(id, it) }
        host.call { player.load(id, it) }
        host.event("stateChange", "playbackState" to "LOADED")
        host.call { player.play(id, it) }
        host.event("stateChange", "playbackState" to "STARTED")
        // Each pass looks up the latest progressUpdate, so the loop ends once playback has
        // advanced past 0.
        host.waitUntil { host.event("progressUpdate").getDouble("currentPosition") > 0 }
        assertTrue(host.js.events.none { it[0] == "error" })
    }
}
