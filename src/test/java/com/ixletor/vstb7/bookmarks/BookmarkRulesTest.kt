/*
 * Checks the bookmark tasks on a TaskPlayer: configuring adds state-change steps that run on each
 * enter, and the fake service writes "put <position>" or "delete" into p.calls. The tasks keep
 * package-level state (last state, heartbeat flags, the heartbeat thread, the threshold flag) that
 * outlives a test instance, so init resets two flags and every test ends by entering STOPPING. The
 * last test sends real requests to the ServicesJs stub and reads back what the stub logged.
 */
package com.ixletor.vstb7.bookmarks

import com.ixletor.JsHost
import com.ixletor.ServicesJs
import com.ixletor.vstb7.TaskPlayer
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.fake
import com.ixletor.vstb7.platform.PlatformAuthorizer
import com.ixletor.vstb7.player.model.PlaybackState.*
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The player bookmark task (states and timer), and the requests the bookmarks service sends. */
@RunWith(RobolectricTestRunner::class)
class BookmarkRulesTest {
    private val p = TaskPlayer()
    /**
     * Every call succeeds, and putBookmark's second argument is the position; any other method is
     * noted as "delete".
     */
    private val service = fake(BookmarksService::class.java) { name, args ->
        Result.Success(Unit).also { p.calls += if (name == "putBookmark") "put ${args[1]}" else "delete" }
    }

    /**
     * Reset here because these top-level values persist across test instances in the JVM.
     */
    init {
        lastPlaybackState = null
        isBookmarkHeartbeatSyncStarted = false
    }

    /**
     * The third test shows entering STOPPING ends the heartbeat thread and clears its variable.
     */
    @After
    fun stop() = p.enter(STOPPING)

    @Test
    fun statesSaveThePositionAndDeleteOncePastTheThreshold() {
        p.player.configureBookmarksTasks(service, "media-1", 60_000, 0.9f)
        // The fake window is 10 000 ms, so 9000 is 90%: STARTED at 9000 deletes, later positions
        // past it (9500, 9800) send nothing, and ones below it (500, 3000) put again.
        for ((state, position) in listOf(STARTED to 1000L, PAUSED to 2000L, STARTED to 9000L, IDLE to 9500L, STARTED to 500L, PAUSED to 9800L, IDLE to 3000L)) {
            p.enter(state, position)
        }
        assertEquals(listOf("put 1000", "put 2000", "delete", "put 500", "put 3000"), p.calls)
    }

    @Test
    fun timerPutsEachIntervalDeletesOnceAndStopsOnPause() {
        p.player.configureBookmarksTasks(service, "media-1", 1000, 0.9f)
        // Entering STARTED puts 1000 at once, and each tick then adds one timer call: put 2000,
        // then delete at 9500.
        p.enter(STARTED, 1000)
        p.position = 2000
        p.tick(bookmarkHeartbeatSyncHandlerThread, 2)
        p.position = 9500
        p.tick(bookmarkHeartbeatSyncHandlerThread, 3)
        // After the flag is set, a further tick must add nothing; tick's wait for 3 calls is
        // already met, so only the exact list below checks this.
        JsHost.waitFor { isThresholdReached }
        p.tick(bookmarkHeartbeatSyncHandlerThread, 3)
        p.enter(PAUSED)
        // Pausing must add no call and must clear the thread variable.
        assertEquals(listOf(listOf("put 1000", "put 2000", "delete"), null), listOf(p.calls, bookmarkHeartbeatSyncHandlerThread))
    }

    @Test
    fun heartbeatOnlyConfiguredAgainEndsTheEarlierHeartbeat() {
        isOnlyBookmarkHeartbeatNeeded = true
        p.player.configureBookmarksHeartBeatTask("media-1", service, 1000)
        // The first thread is kept so it can be joined after it is replaced and the player stops.
        val first = bookmarkHeartbeatSyncHandlerThread!!
        p.player.configureBookmarksHeartBeatTask("media-2", service, 1000)
        p.enter(STOPPING)
        first.join(5000)
        assertEquals(listOf(false, null), listOf(first.isAlive, bookmarkHeartbeatSyncHandlerThread))
    }

    @Test
    fun requestsCarryTheJsonAndQueryParameters() {
        val s = ServicesJs()
        try {
            // Paths gain the "/api" prefix from this base URL.
            val remote = BookmarksServiceFactory.createBookmarksService(s.stub.baseUrl() + "/api", PlatformAuthorizer.getInstance()!!)
            runBlocking {
                remote.putBookmark("media-1", 5000, "season-1", null)
                remote.getBookmarks(2, 0, "offset", "asc")
                remote.deleteBookmark("media-1")
            }
            // drop(1) skips the first logged request, so the next three line up with put, list and
            // delete; each row is method, path, body, query and accept header.
            val (put, list, delete) = s.logged().map { listOf(it.method(), it.path(), it.body(), it.query(), it.headers().getFirst("accept")) }.drop(1)
            // The null fourth argument leaves no key in the JSON, and the put has no query.
            assertEquals(listOf("PUT", "/api/user/bookmark/create", """{"itemId":"media-1","offset":5000,"seasonId":"season-1"}""", mapOf<String, String>(),
                "application/json"), put)
            // getBookmarks(2, 0, ...) yields pageNumber 2 and no pageSize key.
            assertEquals(mapOf("pageNumber" to "2", "sort" to "offset", "order" to "asc"), list[3])
            assertEquals(listOf("DELETE", "/api/user/bookmark/delete/media-1", """{"itemId":"media-1","offset":-1,"ut":-1}"""), delete.take(3))
        } finally {
            s.close()
        }
    }
}
