/*
 * Plays real DASH content with ad breaks under Robolectric, served by a local stub server and
 * driven through the player module as JS would drive it. The constructor configures the platform
 * authorizer, creates a player with an ad URL, and sets an AdEventListener that records each ad
 * callback as a short string. It then attaches the JS listener and loads. Tests pump the main
 * looper in short slices of real time until a condition holds. They then compare the recorded ad
 * strings and ExoPlayer's per-group ad states.
 */
package com.ixletor.playback

import android.os.Looper
import android.widget.FrameLayout
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.ads.AdPlaybackState
import com.ixletor.JsHost
import com.ixletor.JsHost.JsPromise
import com.ixletor.JsHost.map
import com.ixletor.QPNxgPlatformAuthorizerModule
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdComposedPlayer
import com.ixletor.vstb7.player.ad.AdEventListener
import com.ixletor.vstb7.player.ad.AdInfo
import com.ixletor.vstb7.player.ad.AdProgressInfo
import com.ixletor.vstb7.player.ad.AdTrackingEvent
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/** QpNxgPlayer with adURL: the stub server's VMAP has a 2 s pre-roll and a 2 s mid-roll at 2 s; content is 6 s. */
@RunWith(RobolectricTestRunner::class)
class AdsJobsTest {
    private val server = StubServer().start(0)
    private val js = JsHost()
    private val module = js.module<QpNxgPlayerModule>("QpNxgPlayer")
    private val id: Int
    private val player: AdComposedPlayer
    private val adEvents = mutableListOf<String>()

    init {
        js.module<QPNxgPlatformAuthorizerModule>("QPNxgPlatformAuthorizer").initWithConfig(map("clientID", "qp-client",
            "clientSecret", "qp-secret", "endpointURL", server.baseUrl() + "/oauth2/token", "xClientID", "x"), JsPromise())
        // autoPlayOnLoad lets load start playback, so no test calls play; the new player's ID
        // resolves as a JS number.
        id = call { module.createPlayer(map("mediaURL", server.baseUrl() + "/media/media-1/manifest.mpd", "mediaType", "DASH",
            "drmType", "NONE", "adURL", server.baseUrl() + "/ads/vmap.xml", "playbackProperties", map("autoPlayOnLoad", true)), it) }
            .let { (it as Number).toInt() }
        // A player created with an ad URL is an AdComposedPlayer, so this cast fails if the ads
        // were not wired in.
        player = QpNxgPlayerModule.playerFor(id) as AdComposedPlayer
        player.adEventListener = object : AdEventListener {
            override fun onAdError(error: Error) { adEvents += "error" }
            // contentTimePosition prints as PREROLL or MIDROLL, which is what the assertions match
            // on.
            override fun onAdBreakStart(adBreakInfo: AdBreakInfo) { adEvents += "break ${adBreakInfo.contentTimePosition}" }
            override fun onAdBreakEnd(adBreakInfo: AdBreakInfo) { adEvents += "break end" }
            override fun onAdCuePointsAvailable(cuePoints: LongArray) { adEvents += "cues ${cuePoints.toList()}" }
            override fun onAdStart(adInfo: AdInfo) { adEvents += "start ${adInfo.adID}" }
            // Tracking events are not recorded, which keeps the list down to breaks, ads, cues,
            // progress and errors.
            override fun onAdTrackingEvent(adTrackingEvent: AdTrackingEvent) {}
            override fun onAdEnd(adInfo: AdInfo) { adEvents += "end ${adInfo.adID}" }
            override fun onAdPlaybackProgress(adProgresInfo: AdProgressInfo) {
                adEvents += "progress ${adProgresInfo.adBreakDurationMs} ${adProgresInfo.numberOfAds}"
            }
        }
        // The listener is attached before load so that events sent while loading are recorded too.
        call { module.attachListener(id, it) }
        call { module.load(id, it) }
    }

    @After
    fun stop() {
        module.dispose(id, JsPromise())
        js.module<QPNxgPlatformAuthorizerModule>("QPNxgPlatformAuthorizer").dispose(JsPromise())
        server.stop()
    }

    /** A module call as JS makes it; the bridge keeps only the first settling, so a second one fails. */
    private fun call(method: (JsPromise) -> Unit): Any? = object : JsPromise() {
        // check runs before super.resolve reads the flag, so the first resolve passes and any
        // later one throws.
        override fun resolve(value: Any?) = check(!settled) { "settled again" }.also { super.resolve(value) }
    }.also(method).await()

    /** Pumps the main looper with the clock running, so the player plays. */
    private fun playUntil(done: () -> Boolean) {
        // The whole wait gets 30 s of wall time, and a timeout lists the ad events seen so far.
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; ad events $adEvents" }
            // Advances the looper clock by 50 ms per pass and sleeps 10 ms of real time, so the
            // player's own threads can progress alongside the looper.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /**
     * Group 0 is the pre-roll and group 1 the mid-roll, each with its single ad at index 0, read
     * from period 0 of the current timeline.
     */
    private fun adState(group: Int) = (player.rawPlayer as com.google.android.exoplayer2.Player).currentTimeline
        .getPeriod(0, Timeline.Period()).getAdState(group, 0)

    /**
     * Scans the recorded events under the list's own lock, matching on the event name held in slot
     * 0.
     */
    private fun finished() = synchronized(js.events) { js.events.any { it[0] == "playerDidFinishPlaying" } }

    @Test
    fun wrapsThePlayerInImaAndResolvesTheCuePoints() {
        val view = (js.viewManagers["QpNxgPlaybackView"] as QpNxgPlaybackViewManager).createViewInstance(ThemedReactContext(js.context, js.context))
        (js.viewManagers["QpNxgPlaybackView"] as QpNxgPlaybackViewManager).setPlayerID(view, id)
        // Waits until the pre-roll is playing and the view has received the player's views.
        playUntil { player.isPlayingAd && view.childCount > 0 }

        // Cue points are in milliseconds and arrive as doubles: 0 for the pre-roll and 2000 for
        // the mid-roll.
        assertEquals(listOf(mapOf("cuePoint" to 0.0), mapOf("cuePoint" to 2000.0)),
            (call { module.getCuePoints(id, it) } as ReadableArray).toArrayList().map { (it as ReadableMap).toHashMap() })
        // The renderer, then the ad frames above it.
        assertEquals(listOf(player.playerView) + player.adPlayerViews, (0 until view.childCount).map { view.getChildAt(it) as FrameLayout })
        // The first three ad events are the cue list, then the pre-roll break, then its ad.
        assertEquals(listOf("cues [0, 2000]", "break PREROLL", "start preroll-ad"), adEvents.take(3))
    }

    @Test
    fun skipAdSkipsThePlayingAd() {
        playUntil { player.isPlayingAd }
        call { module.skipAd(id, it) }
        playUntil { !player.isPlayingAd }

        // Skipping marks the pre-roll's only ad as skipped in group 0.
        assertEquals(AdPlaybackState.AD_STATE_SKIPPED, adState(0))
        // Content plays on into the mid-roll, which ends the ads.
        playUntil { finished() }
        assertEquals(listOf("start preroll-ad", "break MIDROLL", "start midroll-1-ad", "end midroll-1-ad"),
            adEvents.filter { it.startsWith("start") || it.startsWith("end") || it == "break MIDROLL" })
        // The first progress report gives the break's 2000 ms length and its one ad.
        assertEquals("progress 2000 1", adEvents.first { it.startsWith("progress") })
        // Each break's end is heard, the skipped pre-roll's too.
        assertEquals(2, adEvents.count { it == "break end" })
    }

    @Test
    fun discardAdBreakDropsTheNextBreak() {
        // Waits for the pre-roll ad to end and content to resume, so the next break to come is the
        // mid-roll.
        playUntil { adEvents.contains("end preroll-ad") && !player.isPlayingAd }
        call { module.discardAdBreak(id, it) }

        var adPlayed = false
        // Records whether an ad ever plays at any point while the content runs to its end.
        playUntil { adPlayed = adPlayed || player.isPlayingAd; finished() }
        assertFalse(adPlayed)
        // The discarded mid-roll is marked skipped in group 1, and its break never starts.
        assertEquals(AdPlaybackState.AD_STATE_SKIPPED, adState(1))
        assertFalse(adEvents.contains("break MIDROLL"))
    }
}
