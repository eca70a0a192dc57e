/*
 * Checks the services a player starts from its createPlayer config, namely bookmarks, heartbeats
 * and stream concurrency, by playing stub media and counting the requests a stub server logs.
 * ServicesJs bundles the JS host, the stub server and the waiting helpers used here. Each test
 * builds players through player, drives them with play or load, and waits with until for a logged
 * request or a JS event. tearDown stops player IDs 0 and 1, which covers every player these tests
 * create, before closing the bundle.
 */
package com.ixletor.playback

import com.facebook.react.bridge.ReadableMap
import com.ixletor.JsHost
import com.ixletor.JsHost.JsPromise
import com.ixletor.JsHost.map
import com.ixletor.QPNxgContentAuthorizerModule
import com.ixletor.ServicesJs
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Bookmarks, heartbeat and stream concurrency set up from createPlayer's config, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class PlayerServicesTest {
    private val s = ServicesJs()
    private val players = s.js.module<QpNxgPlayerModule>("QpNxgPlayer")
    private val base = s.stub.baseUrl()

    init { JsHost.declareDecoders() }

    @After
    fun tearDown() {
        for (id in 0..1) players.stop(id, JsPromise())
        s.close()
    }

    /**
     * Extra config pairs are spliced in after the media fields, and the listener is attached at
     * once so the player's events are recorded.
     */
    private fun player(vararg config: Any?) = (s.call { players.createPlayer(map("mediaURL", "$base/media/media-1/manifest.mpd",
        "mediaType", "DASH", "drmType", "NONE", *config), it) } as Int).also { id -> s.call { players.attachListener(id, it) } }

    /**
     * True once an event of that name for that player ID has a body that the test accepts.
     */
    private fun heard(name: String, id: Int, test: (ReadableMap) -> Boolean) = synchronized(s.js.events) {
        s.js.events.any { it[0] == name && (it[1] as ReadableMap).let { body -> body.getInt("playerID") == id && test(body) } }
    }

    private fun play(id: Int) {
        s.call { players.load(id, it) }
        // play is sent only after LOADED is heard for this player.
        s.until { heard("stateChange", id) { it.getString("playbackState") == "LOADED" } }
        s.call { players.play(id, it) }
    }

    /**
     * Requests are logged as "METHOD path -> status", so a count matches both the call and its
     * response code.
     */
    private fun count(request: String) = s.requests().count { it == request }

    @Test
    fun bookmarkConfigSavesThePositionWhilePlayingAndDeletesItPastTheThreshold() {
        // Saves every 500 ms and deletes the bookmark once playback passes half of the 6 s media,
        // given the 0.5 threshold.
        play(player("bookmarkConfig", map("bookmarkServiceEndpoint", base, "bookmarkAssetID", "media-1", "bookmarkSyncIntervalMs", 500,
            "bookmarkDeleteThreshold", 0.5, "seasonId", null, "episodeId", null)))
        s.until { count("DELETE /user/bookmark/delete/media-1 -> 200") == 1 }
        // The offset of every bookmark create request, read from each logged JSON body.
        val offsets = s.logged().filter { it.path().endsWith("bookmark/create") }.map { JSONObject(it.body()).getLong("offset") }
        // a heartbeat reads the position it puts after its threshold check, so only a put before the crossing is certain
        assertTrue("$offsets", offsets.size >= 2 && offsets.any { it in 1..3000 })
    }

    @Test
    fun heartbeatPlayerPutsItsStreamBeatsWithRenewedTokensAndDeletesItOnPause() {
        val content = s.js.module<QPNxgContentAuthorizerModule>("QPNxgContentAuthorizer")
        val device = map("id", "device-a", "type", "android")
        s.call { content.initWithConfig(map("clientRegistrationEndpointURL", base, "contentAuthEndpointURL", base, "platformClient", device), it) }
        // The heartbeatToken returned by playback authorization is what the heartbeat config
        // passes on.
        val token = (s.call { content.authorizePlayback(map("mediaID", "media-2", "mediaType", "DASH", "consumptionType", "VOD", "catalogType", "movie",
            "drmType", "NONE", "deliveryType", "STREAMING", "quality", "HIGH", "playbackMode", ""), null, it) } as ReadableMap).getString("heartbeatToken")
        val id = player("enableHeartbeatService", true, "heartbeatConfig", map("heartbeatServiceEndpoint", base, "streamConcurrencyServiceEndpoint", base,
            "platformClient", device, "heartbeatSyncIntervalMs", 300, "contentId", "media-2", "heartbeatToken", token, "liveStartTime", null, "liveEndTime", null))
        play(id)
        // At least two beats at the 300 ms interval show that the heartbeat repeats.
        s.until { count("POST /user/heartbeat/update -> 200") >= 2 }
        s.call { players.pause(id, it) }
        // Pausing deletes the stream entry of this player's device ID.
        s.until { count("DELETE /user/stream/delete/device-a -> 200") == 1 }
        // The stream is created once for the whole play, not once per beat.
        assertEquals(1, count("PUT /user/stream/create -> 200"))
    }

    @Test
    fun secondPlayerOverTheStreamLimitIsAborted() {
        // Each player gets its own device ID in the same stream concurrency config.
        fun config(device: String) = arrayOf("streamConcurrencyConfig", map("streamConcurrencyServiceEndpoint", base,
            "platformClient", map("id", device, "type", "android"), "streamConcurrencySyncIntervalMs", 1000))
        s.call { players.load(player(*config("device-a")), it) }
        s.until { count("PUT /user/stream/create -> 200") == 1 }
        s.call { players.load(player(*config("device-b")), it) }
        // The second player gets a 409 from the stub, and JS hears it on player 1 as error code
        // 524.
        s.until { heard("error", 1) { it.getMap("error")!!.getInt("errorCode") == 524 } && count("PUT /user/stream/create -> 409") == 1 }
    }
}
