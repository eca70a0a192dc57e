/*
 * Tests the bookmark service module through ServicesJs. ServicesJs starts a stub server,
 * configures the platform authorizer and answers every user-token event with "user-1". The init
 * block then sets up the bookmark service against the stub endpoint for each test, and put stores
 * a bookmark with season "season-1" and no episode.
 */
package com.ixletor

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.ixletor.JsHost.map
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** QPNxgBookmarkService's jobs as JS calls them, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class BookmarkServiceModuleTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server, host and
     * bookmark store.
     */
    private val s = ServicesJs()
    private val bookmarks = s.js.module<QPNxgBookmarkServiceModule>("QPNxgBookmarkService")

    private fun put(id: String, offset: Double) = s.call { bookmarks.putBookmark(id, offset, "season-1", null, it) }

    /**
     * init runs after the property initializers above, so bookmarks is already set, and s.call
     * waits for the service to be ready.
     */
    init {
        s.call { bookmarks.initializeBookmarkService(map("bookmarkServiceEndpoint", s.stub.baseUrl()), it) }
    }

    @After
    fun tearDown() = s.close()

    @Test
    fun initializeRejectsWithoutPlatformAuthorizer() {
        // Once the platform authorizer is disposed, initializing the bookmark service is rejected.
        s.call { s.js.module<QPNxgPlatformAuthorizerModule>("QPNxgPlatformAuthorizer").dispose(it) }
        s.promise { bookmarks.initializeBookmarkService(map("bookmarkServiceEndpoint", s.stub.baseUrl()), it) }.awaitRejection()
    }

    @Test
    fun putAndGetBookmark() {
        put("media-1", 12000.0)
        val record = s.call { bookmarks.getBookmark("media-1", it) } as ReadableMap
        // episodeId reads null because put passes null for it.
        assertEquals(listOf("media-1", 12000.0, "season-1", null), listOf(record.getString("itemId"), record.getDouble("offset"),
            record.getString("seasonId"), record.getString("episodeId")))
    }

    @Test
    fun listAndCountBookmarks() {
        put("media-1", 12000.0)
        put("media-2", 3000.0)
        // Sorted by offset, ascending: media-2 at 3000 comes before media-1 at 12000.
        val list = s.call { bookmarks.getBookmarks(map("pageNumber", 1, "pageSize", 10, "sortBy", "offset", "sortOrder", "asc"), it) } as ReadableArray
        assertEquals(listOf("media-2", "media-1"), (0 until list.size()).map { list.getMap(it).getString("itemId") })
        assertEquals(2, s.call { bookmarks.getBookmarkCount(it) })
    }

    @Test
    fun deleteBookmarkThenItIsUnknown() {
        put("media-1", 12000.0)
        s.call { bookmarks.deleteBookmark("media-1", it) }
        assertEquals(0, s.call { bookmarks.getBookmarkCount(it) })
        // After the delete, getBookmark is rejected with the same code pair that an unknown media
        // id gets from authorizePlayback.
        val error = s.promise { bookmarks.getBookmark("media-1", it) }.awaitRejection()
        assertEquals(listOf(131334, 40010203), listOf(error.getInt("errorCode"), error.getMap("internalError")!!.getInt("errorCode")))
    }
}
