/*
 * Drives the Cast module through the calls JS makes. CastContext's static getSharedInstance is
 * replaced by a mock, so each listener the module registers can be captured and fired by hand.
 * setUp wires a connected session whose RemoteMediaClient answers every PendingResult-returning
 * request with an immediate success, so awaited calls finish without a receiver. Tests capture the
 * session, cast-state and media-client callbacks through Mockito captors, invoke them and pump the
 * main looper. They then read the events JsHost recorded or the arguments the mocks received.
 * tearDown closes the static mock, because Mockito allows only one static mock of a class per
 * thread at a time.
 */
package com.ixletor.cast

import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.View
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.google.android.gms.cast.*
import com.google.android.gms.cast.framework.*
import com.google.android.gms.cast.framework.CastStateListener
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.common.api.Status
import com.ixletor.JsHost
import com.ixletor.JsHost.JsPromise
import com.ixletor.JsHost.map
import com.ixletor.QPNxgPlatformAuthorizerModule
import com.ixletor.vstb7.platform.PlatformAuthorizer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.anyLong
import org.mockito.ArgumentMatchers.anyString
import org.mockito.ArgumentMatchers.eq
import org.mockito.MockedStatic
import org.mockito.Mockito.*
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The module's jobs as JS calls them, over a mocked CastContext, CastSession and RemoteMediaClient. */
@RunWith(RobolectricTestRunner::class)
class QPNxgCastAuthorizerModuleTest {
    /**
     * The custom message namespace the module sends and receives on; sendMessage and
     * setMessageReceivedCallbacks are matched against it.
     */
    private val ns = "urn:x-cast:com.ixletor.platform.player.cast"
    private val castContext = mock(CastContext::class.java)
    private val sessionManager = mock(SessionManager::class.java)
    private val device = mock(CastDevice::class.java)
    private val session = mock(CastSession::class.java)
    private val status = mock(MediaStatus::class.java)
    /** Every RemoteMediaClient request succeeds at once. */
    private val pending = mock(PendingResult::class.java).also { p ->
        doAnswer {
            // The callback runs synchronously inside setResultCallback, so the code under test
            // sees a successful result before setResultCallback even returns.
            val result = mock(RemoteMediaClient.MediaChannelResult::class.java)
            doReturn(Status.RESULT_SUCCESS).`when`(result).status
            @Suppress("UNCHECKED_CAST") (it.arguments[0] as ResultCallback<RemoteMediaClient.MediaChannelResult>).onResult(result)
            null
        }.`when`(p).setResultCallback(any())
    }
    /**
     * Default answer: any RemoteMediaClient method declared to return PendingResult hands back the
     * shared succeeding mock, and every other method gets Mockito's defaults (null, zero, false).
     */
    private val client = mock(RemoteMediaClient::class.java) {
        if (it.method.returnType == PendingResult::class.java) pending else RETURNS_DEFAULTS.answer(it)
    }
    /**
     * Opened in setUp and closed in tearDown; a static mock stays bound to the thread that opened
     * it until closed.
     */
    private lateinit var statics: MockedStatic<CastContext>
    private lateinit var js: JsHost
    private lateinit var cast: QPNxgCastAuthorizerModule

    @Before
    fun setUp() {
        statics = mockStatic(CastContext::class.java)
        // Any context argument yields the same mock, so the module and the route button share one
        // CastContext whose listener registrations can be verified.
        statics.`when`<CastContext> { CastContext.getSharedInstance(any()) }.thenReturn(castContext)
        doReturn(sessionManager).`when`(castContext).sessionManager
        doReturn(client).`when`(session).remoteMediaClient
        doReturn(true).`when`(session).isConnected
        doReturn(device).`when`(session).castDevice
        doReturn("device-1").`when`(device).deviceId
        // By default sendMessage returns an inert PendingResult that never calls back; the
        // authorize test later swaps in one that reports a failure.
        doReturn(mock(PendingResult::class.java)).`when`(session).sendMessage(anyString(), anyString())
        doReturn(status).`when`(client).mediaStatus
        js = JsHost()
        cast = js.module("QPNxgCastAuthorizer")
    }

    @After
    fun tearDown() {
        // The platform authorizer is configured in one test; disposing any instance left behind
        // keeps that configuration from carrying into the next test.
        PlatformAuthorizer.instance?.dispose()
        statics.close()
    }

    /**
     * Runs a module call with a fresh promise and blocks until it resolves, returning the resolved
     * value.
     */
    private fun await(call: (JsPromise) -> Unit): Any? = JsPromise().also(call).await()
    /**
     * Like await, but waits for a rejection and returns the promise so the caller can read its
     * error map.
     */
    private fun reject(call: (JsPromise) -> Unit): JsPromise = JsPromise().also { call(it); it.awaitRejection() }
    /**
     * Runs every task queued on Robolectric's paused main looper, so work the module posts there
     * takes effect before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * The last event of that name, turned into a HashMap so it can be compared with mapOf
     * directly.
     */
    private fun event(name: String) = (js.lastEvent(name) as ReadableMap).toHashMap()
    /**
     * Builds a captor for T, lets the verify call fill it, and returns the last captured value;
     * the verify fails the test if the call never happened.
     */
    private inline fun <reified T> captured(verified: (ArgumentCaptor<T>) -> Unit): T =
        ArgumentCaptor.forClass(T::class.java).also(verified).value
    /**
     * The session listener exists only after initWithConfig, so this fails if called earlier.
     */
    private fun sessionListener() = captured<SessionManagerListener<CastSession>> {
        verify(sessionManager).addSessionManagerListener(it.capture(), eq(CastSession::class.java)) }
    private fun stateListener() = captured<CastStateListener> { verify(castContext).addCastStateListener(it.capture()) }
    /**
     * Registered on the RemoteMediaClient once a session has started and the module has built its
     * player over it.
     */
    private fun clientCallback() = captured<RemoteMediaClient.Callback> { verify(client).registerCallback(it.capture()) }

    /** initWithConfig and a started session: CastPlayer made over the session's RemoteMediaClient. */
    private fun startSession() {
        await { cast.initWithConfig(it) }
        sessionListener().onSessionStarted(session, "session-1")
        // The session-start handling is run by idling the looper, so the player over the client
        // exists only after this.
        idle()
    }

    /**
     * Only the consumption type varies; the position is given as 5000.0 because JS numbers reach
     * native code as doubles.
     */
    private fun castMedia(consumptionType: String) = cast.castMedia(map("mediaID", "media-1", "title", "Media one",
        "consumptionType", consumptionType, "catalogType", "QUICKPLAY", "imageURI", "http://127.0.0.1/media-1.png",
        "initialPlaybackPositionMs", 5000.0), map("x-extra", "1"))

    /**
     * Makes the mocked media status report a MediaInfo with exactly these tracks, as if the
     * receiver had listed them after a load.
     */
    private fun tracks(vararg tracks: MediaTrack) =
        doReturn(MediaInfo.Builder("media-1").setMediaTracks(tracks.toList()).build()).`when`(status).mediaInfo

    @Test
    fun initWithConfigIsConfiguredAndDispose() {
        assertEquals(false, await { cast.isConfigured(it) })
        await { cast.initWithConfig(it) }
        assertEquals(true, await { cast.isConfigured(it) })
        // Captured before dispose so that the very same listener instance can be checked as
        // removed.
        val stateListener = stateListener()
        await { cast.dispose(it) }
        // Idling first lets any cleanup the module queued on the main looper run before the
        // verifications.
        idle()
        verify(castContext).removeCastStateListener(stateListener)
        // endCurrentSession(true) also asks the Cast framework to stop casting on the receiver.
        verify(sessionManager).endCurrentSession(true)
    }

    @Test
    fun mediaRouteButtonShowsWhileDevicesAreAvailable() {
        doReturn(CastState.NO_DEVICES_AVAILABLE).`when`(castContext).castState
        // A media route button needs an AppCompat theme, hence the themed wrapper around the test
        // context.
        val button = (js.viewManagers["QpNxgMediaRouteBtnView"] as QpNxgMediaRouteButtonViewManager).createViewInstance(
            ThemedReactContext(js.context, ContextThemeWrapper(js.context, androidx.appcompat.R.style.Theme_AppCompat)))
        assertEquals(View.GONE, button.visibility)
        val stateListener = stateListener()
        // NOT_CONNECTED means devices are present but none is connected, which is enough to show
        // the button.
        stateListener.onCastStateChanged(CastState.NOT_CONNECTED)
        assertEquals(View.VISIBLE, button.visibility)
        // Dropping the button takes its listener off the shared Cast context.
        (js.viewManagers["QpNxgMediaRouteBtnView"] as QpNxgMediaRouteButtonViewManager).onDropViewInstance(button)
        verify(castContext).removeCastStateListener(stateListener)
    }

    @Test
    fun sessionEventsReachJs() {
        await { cast.initWithConfig(it) }
        // Moving to NOT_CONNECTED is expected to reach JS as a CastDeviceAvailable event, which is
        // looked up next.
        stateListener().onCastStateChanged(CastState.NOT_CONNECTED)
        js.lastEvent("CastDeviceAvailable")
        val listener = sessionListener()
        // The started event carries the ID of the session's CastDevice, device-1 from setUp, not
        // the session ID.
        listener.onSessionStarted(session, "session-1")
        assertEquals(mapOf("castDeviceID" to "device-1"), event("castSessionStarted"))
        // The start-failure event carries fixed text whatever the code, while the ended event
        // returns the code as a string, so 2005 becomes "2005".
        listener.onSessionStartFailed(session, 2100)
        assertEquals("Cast session failed to start", event("castSessionStartFailed")["castSessionError"])
        listener.onSessionEnded(session, 2005)
        assertEquals(mapOf("castSessionEndedError" to "Cast session ended with error", "castSessionEndedErrorCode" to "2005"),
            event("castSessionEnded"))
    }

    @Test
    fun authorizeUserDataSendsTheUserContextAndRelaysTheReceiverReplies() {
        startSession()
        val platformClient = mapOf("id" to "dev-1", "type" to "androidmobile")
        val request = map("castDeviceID", "cast-device-1", "platformClient", platformClient)
        // An empty castDeviceID is rejected before anything else is checked.
        reject { cast.authorizeUserData(map("castDeviceID", "", "platformClient", platformClient), it) }
        // With a device ID but no configured platform authorizer, the call rejects with this
        // description.
        assertEquals("PlatformAuthorizer not configured", reject { cast.authorizeUserData(request, it) }.error.getString("errorDescription"))

        val platform = js.module<QPNxgPlatformAuthorizerModule>("QPNxgPlatformAuthorizer")
        // Configures the platform authorizer against a local endpoint that nothing in this test
        // serves; only its configured state matters here.
        await { platform.initWithConfig(JsHost.platformConfig("http://127.0.0.1:1/oauth2/token", "qp-secret"), it) }
        // The user token comes from JS (fetchUserAuthorizationToken answered) or JS's error rejects the call.
        fun authorize(token: String?): JsPromise = JsPromise().also { promise ->
            cast.authorizeUserData(request, promise)
            idle()
            // The callback ID arrives as a JS number, so it is read as a Number; answering with
            // the same ID is what reaches the waiting authorize call.
            val id = (event("fetchUserAuthorizationToken")["userAuthCallbackID"] as Number).toInt()
            // A null token sends an error map instead, with errorCode as the double 41.0, as JS
            // would send it.
            await { platform.completeUserAuthTokenFetch(id, token, if (token == null) map("errorCode", 41.0, "errorDescription", "no user") else null, it) }
        }
        // Resolution means the token reached the module; the userContext message goes out once the
        // looper is idled.
        authorize("user-token").await()
        idle()
        // The userContext message holds the JS token, the sender's platformClient with its type
        // renamed to name, and the request's castDeviceID as a chromecast proxy client.
        assertEquals(JSONObject("""{"messageName":"userContext","messageType":"info","messageOrigin":"sender","message":
            {"userAuthToken":"user-token","platformClient":{"name":"androidmobile","id":"dev-1"},
             "platformProxyClient":{"name":"chromecast","id":"cast-device-1"}}}""").toString(),
            JSONObject(captured<String> { verify(session).sendMessage(eq(ns), it.capture()) }).toString())
        // With a null token the module rejects with JS's own error, so the description "no user"
        // passes straight through.
        assertEquals("no user", authorize(null).awaitRejection().getString("errorDescription"))

        // Receiver replies arrive on the same namespace, through the callback the module set on
        // the session.
        val channel = captured<Cast.MessageReceivedCallback> { verify(session).setMessageReceivedCallbacks(eq(ns), it.capture()) }
        // The error body is the same for success and error replies, so only messageName and
        // messageType choose which event the module sends.
        fun reply(name: String, error: Boolean) = channel.onMessageReceived(device, ns, """{"messageName":"$name","messageType":
            "${if (error) "error" else "success"}","messageOrigin":"receiver","message":{"errorCode":5.0,"errorMessage":"denied","componentErrorCode":7.0}}""")
        // Each reply name maps to one success event and one error event; the error events carry
        // the reply's errorMessage.
        reply("deviceRegistration", false)
        js.lastEvent("castSessionDeviceRegSuccess")
        reply("deviceRegistration", true)
        assertEquals("denied", event("castSessionDeviceRegErr")["castSessionDeviceRegErrMsg"])
        reply("playbackAuthorisation", false)
        js.lastEvent("castSessionPlaybackAuth")
        reply("playbackAuthorisation", true)
        assertEquals("denied", event("castSessionPlaybackAuthError")["castSessionPlaybackAuthErrorMsg"])

        // A failed send whose status has no message is handled, with no exception escaping.
        val failed = mock(PendingResult::class.java).also { p -> doAnswer {
            @Suppress("UNCHECKED_CAST") (it.arguments[0] as ResultCallback<Status>).onResult(Status(2100)); null
        }.`when`(p).setResultCallback(any()) }
        doReturn(failed).`when`(session).sendMessage(anyString(), anyString())
        // Work run on this thread's looper reports escaping exceptions to the thread's handler, so
        // a collecting handler shows whether any escaped; the old handler is restored after
        // idling.
        val uncaught = mutableListOf<Throwable>()
        val thread = Thread.currentThread()
        val handler = thread.uncaughtExceptionHandler
        thread.setUncaughtExceptionHandler { _, e -> uncaught.add(e) }
        authorize("user-token").await()
        idle()
        thread.uncaughtExceptionHandler = handler
        assertEquals(listOf<Throwable>(), uncaught)
    }

    @Test
    fun castMediaLoadsTheAssetOnTheReceiver() {
        startSession()
        castMedia("VOD")
        idle()
        // load receives one MediaLoadRequestData built from the castMedia map.
        val request = captured<MediaLoadRequestData> { verify(client).load(it.capture()) }
        val info = request.mediaInfo!!
        // initialPlaybackPositionMs 5000.0 becomes the request's start time of 5000 as a Long, and
        // the title and image URL go into the metadata.
        assertEquals(listOf("media-1", 5000L, "Media one", "http://127.0.0.1/media-1.png"), listOf(info.contentId,
            request.currentTime, info.metadata!!.getString(MediaMetadata.KEY_TITLE), info.metadata!!.images[0].url.toString()))
        // customData carries the asset for the receiver: the extra headers exactly as given, plus
        // a platformAsset copy of the JS fields.
        val asset = info.customData!!.getJSONObject("castAsset")
        assertEquals("""{"x-extra":"1"}""", asset.getJSONObject("headers").toString())
        val platformAsset = asset.getJSONObject("platformAsset")
        // Enum fields are lower-cased (VOD to vod, QUICKPLAY to quickplay), and the position is
        // sent as the integer 5000 rather than a double.
        assertEquals(listOf("media-1", "vod", "quickplay", 5000), listOf("mediaID", "consumptionType", "catalogType",
            "initialPlaybackPositionMs").map { platformAsset[it] })

        // A consumption type the enum lacks is dropped without an exception escaping the coroutine.
        val uncaught = mutableListOf<Throwable>()
        val thread = Thread.currentThread()
        val handler = thread.uncaughtExceptionHandler
        thread.setUncaughtExceptionHandler { _, e -> uncaught.add(e) }
        castMedia("CATCHUP")
        idle()
        thread.uncaughtExceptionHandler = handler
        assertEquals(listOf<Throwable>(), uncaught)
    }

    @Test
    fun transportCallsReachTheRemoteMediaClient() {
        startSession()
        // attachListener is what makes state changes reach JS as castStateChange events.
        await { cast.attachListener(it) }
        await { cast.playCast(it) }
        verify(client).play()
        // The event is read without idling or any status update, so the play call itself reports
        // STARTED.
        assertEquals("STARTED", event("castStateChange")["playbackState"])
        await { cast.pauseCast(it) }
        verify(client).pause()
        // seek takes milliseconds and passes them unchanged as the MediaSeekOptions position.
        await { cast.seek(90_000, it) }
        assertEquals(90_000L, captured<MediaSeekOptions> { verify(client).seek(it.capture()) }.position)
        assertEquals("ACTIVE", event("castStateChange")["seekingState"])
        await { cast.stopCast(it) }
        verify(client).stop()
        assertEquals("IDLE", event("castStateChange")["playbackState"])
    }

    @Test
    fun castStateAndPlaybackState() {
        await { cast.initWithConfig(it) }
        // Each CastState constant maps to a camel-case name, and castState is read from the
        // context afresh on every call.
        assertEquals(listOf("noDevicesAvailable", "notConnected", "connecting", "connected"), listOf(CastState.NO_DEVICES_AVAILABLE,
            CastState.NOT_CONNECTED, CastState.CONNECTING, CastState.CONNECTED).map { state ->
            doReturn(state).`when`(castContext).castState
            await { cast.getCastState(it) } })
        // With no session, and so no player, the playback state is an empty string rather than a
        // rejection.
        assertEquals("", await { cast.getCastPlaybackState(it) })
        sessionListener().onSessionStarted(session, "session-1")
        idle()
        doReturn(MediaStatus.PLAYER_STATE_PAUSED).`when`(status).playerState
        // The status callback makes the module read playerState again, and PAUSED comes from the
        // mocked status.
        clientCallback().onStatusUpdated()
        assertEquals("PAUSED", await { cast.getCastPlaybackState(it) })
    }

    @Test
    fun setCastPreferredTrackVariantActivatesTheMatchingReceiverTrack() {
        startSession()
        val french = map("type", "TEXT", "languageCode", "fr", "mimeType", "text/vtt")
        // Before a load has listed the tracks, there is no match and nothing is sent.
        await { cast.setCastPreferredTrackVariant("TEXT", french, it) }
        // Three receiver tracks: IDs 1 and 2 are text in en and fr, and 3 is Spanish audio.
        tracks(MediaTrack.Builder(1, MediaTrack.TYPE_TEXT).setLanguage("en").build(),
            MediaTrack.Builder(2, MediaTrack.TYPE_TEXT).setLanguage("fr").build(),
            MediaTrack.Builder(3, MediaTrack.TYPE_AUDIO).setLanguage("es").build())
        castMedia("VOD")
        idle()
        // The match is by type and language, so French text is track 2; with no active tracks
        // reported, the request lists only that track.
        await { cast.setCastPreferredTrackVariant("TEXT", french, it) }
        verify(client).setActiveMediaTracks(longArrayOf(2))
        // The receiver's active track of another type stays; reselecting the active text track leaves it out.
        doReturn(longArrayOf(3, 2)).`when`(status).activeTrackIds
        val english = map("type", "TEXT", "languageCode", "en", "mimeType", "text/vtt")
        await { cast.setCastPreferredTrackVariant("TEXT", english, it) }
        // Switching to English keeps audio track 3 first and replaces text track 2 with 1.
        verify(client).setActiveMediaTracks(longArrayOf(3, 1))
        await { cast.setCastPreferredTrackVariant("TEXT", english, it) }
        verify(client).setActiveMediaTracks(longArrayOf(3))
        // SUBTITLE is not one of the accepted track types, so the call rejects.
        reject { cast.setCastPreferredTrackVariant("SUBTITLE", french, it) }
    }

    @Test
    fun attachedListenerRelaysCastEventsUntilDetached() {
        startSession()
        await { cast.attachListener(it) }
        tracks(MediaTrack.Builder(3, MediaTrack.TYPE_AUDIO).setLanguage("es").setContentType("audio/mp4").build())
        castMedia("VOD")
        idle()
        // A load whose status lists tracks sends castTrackAvailabilityChanged to the attached
        // listener.
        js.lastEvent("castTrackAvailabilityChanged")
        await { cast.setCastPreferredTrackVariant("AUDIO", map("type", "AUDIO", "languageCode", "es", "mimeType", "audio/mp4"), it) }
        // The event repeats the requested variant and adds a displayName, which is the language's
        // own capitalised name for es.
        assertEquals(mapOf("languageCode" to "es", "mimeType" to "audio/mp4", "type" to "AUDIO", "displayName" to "Español"),
            event("castTrackVariantChanged"))
        doReturn(MediaStatus.PLAYER_STATE_BUFFERING).`when`(status).playerState
        clientCallback().onStatusUpdated()
        // Buffering is reported as STARTED playback with buffering ACTIVE, not as a separate
        // playback state.
        assertEquals(listOf("STARTED", "ACTIVE"), event("castStateChange").let { listOf(it["playbackState"], it["bufferingState"]) })
        // The listener the module added to the client; anyLong accepts whatever update interval it
        // asked for.
        val progress = captured<RemoteMediaClient.ProgressListener> { verify(client).addProgressListener(it.capture(), anyLong()) }
        progress.onProgressUpdated(1_000, 60_000)
        // Progress positions pass through in milliseconds, so 1_000 arrives as 1000.
        assertEquals(1_000, (event("castProgressUpdate")["currentPosition"] as Number).toInt())
        val mediaError = mock(MediaError::class.java)
        // The detailed error code, not the media error type, is what JS sees as errorCode.
        doReturn(104).`when`(mediaError).detailedErrorCode
        clientCallback().onMediaError(mediaError)
        assertEquals(104, (js.lastEvent("castError") as ReadableMap).getMap("error")!!.getInt("errorCode"))

        await { cast.detachListener(it) }
        // After detaching, a progress update adds no event even once the looper is idled.
        val before = js.events.size
        progress.onProgressUpdated(2_000, 60_000)
        idle()
        assertEquals(before, js.events.size)
    }
}
