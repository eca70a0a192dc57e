package com.ixletor.cast

import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.View
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.MediaError
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaSeekOptions
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.MediaTrack
import com.google.android.gms.cast.Cast
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.CastState
import com.google.android.gms.cast.framework.CastStateListener
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.SessionManagerListener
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
import org.mockito.Mockito.RETURNS_DEFAULTS
import org.mockito.Mockito.doAnswer
import org.mockito.Mockito.doReturn
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic
import org.mockito.Mockito.verify
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The module's jobs as JS calls them, over a mocked CastContext, CastSession and RemoteMediaClient. */
@RunWith(RobolectricTestRunner::class)
class QPNxgCastAuthorizerModuleTest {
    private val ns = "urn:x-cast:com.ixletor.platform.player.cast"
    private val castContext = mock(CastContext::class.java)
    private val sessionManager = mock(SessionManager::class.java)
    private val device = mock(CastDevice::class.java)
    private val session = mock(CastSession::class.java)
    private val status = mock(MediaStatus::class.java)
    private var succeed = true
    private val pending = mock(PendingResult::class.java).also { p ->
        doAnswer {
            val result = mock(RemoteMediaClient.MediaChannelResult::class.java)
            doReturn(if (succeed) Status.RESULT_SUCCESS else Status(2100, "refused")).`when`(result).status
            @Suppress("UNCHECKED_CAST") (it.arguments[0] as ResultCallback<RemoteMediaClient.MediaChannelResult>).onResult(result)
            null
        }.`when`(p).setResultCallback(any())
    }
    /** Every request answers at once: success unless [succeed] is false. */
    private val client = mock(RemoteMediaClient::class.java) {
        if (it.method.returnType == PendingResult::class.java) pending else RETURNS_DEFAULTS.answer(it)
    }
    private lateinit var statics: MockedStatic<CastContext>
    private lateinit var js: JsHost
    private lateinit var cast: QPNxgCastAuthorizerModule

    @Before
    fun setUp() {
        statics = mockStatic(CastContext::class.java)
        statics.`when`<CastContext> { CastContext.getSharedInstance(any()) }.thenReturn(castContext)
        doReturn(sessionManager).`when`(castContext).sessionManager
        doReturn(client).`when`(session).remoteMediaClient
        doReturn(true).`when`(session).isConnected
        doReturn(device).`when`(session).castDevice
        doReturn("device-1").`when`(device).deviceId
        doReturn(mock(PendingResult::class.java)).`when`(session).sendMessage(anyString(), anyString())
        doReturn(status).`when`(client).mediaStatus
        js = JsHost()
        cast = js.module("QPNxgCastAuthorizer")
    }

    @After
    fun tearDown() {
        PlatformAuthorizer.instance?.dispose()
        statics.close()
    }

    private fun await(call: (JsPromise) -> Unit): Any? = JsPromise().also(call).await()
    private fun reject(call: (JsPromise) -> Unit): JsPromise = JsPromise().also { call(it); it.awaitRejection() }
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun event(name: String) = (js.lastEvent(name) as ReadableMap).toHashMap()
    private fun count(name: String) = synchronized(js.events) { js.events.count { it[0] == name } }
    private inline fun <reified T> captor(): ArgumentCaptor<T> = ArgumentCaptor.forClass(T::class.java)

    private fun sessionListener(): SessionManagerListener<CastSession> {
        val captor = captor<SessionManagerListener<CastSession>>()
        verify(sessionManager).addSessionManagerListener(captor.capture(), eq(CastSession::class.java))
        return captor.value
    }

    /** initWithConfig and a started session: CastPlayer made over the session's RemoteMediaClient. */
    private fun startSession(): SessionManagerListener<CastSession> {
        await { cast.initWithConfig(it) }
        return sessionListener().also { it.onSessionStarted(session, "session-1"); idle() }
    }

    private fun clientCallback() = captor<RemoteMediaClient.Callback>().also { verify(client).registerCallback(it.capture()) }.value

    private fun castMedia(consumptionType: String) = cast.castMedia(map("mediaID", "media-1", "title", "Media one",
        "consumptionType", consumptionType, "catalogType", "QUICKPLAY", "imageURI", "http://127.0.0.1/media-1.png",
        "initialPlaybackPositionMs", 5000.0), map("x-extra", "1"))

    @Test
    fun initWithConfigIsConfiguredAndDispose() {
        assertEquals(false, await { cast.isConfigured(it) })
        await { cast.initWithConfig(it) }
        assertEquals(true, await { cast.isConfigured(it) })
        val stateListener = captor<CastStateListener>().also { verify(castContext).addCastStateListener(it.capture()) }.value
        val sessionListener = sessionListener()
        await { cast.dispose(it) }
        idle()
        verify(castContext).removeCastStateListener(stateListener)
        verify(sessionManager).removeSessionManagerListener(sessionListener, CastSession::class.java)
        verify(sessionManager).endCurrentSession(true)
    }

    @Test
    fun mediaRouteButtonShowsWhileDevicesAreAvailable() {
        doReturn(CastState.NO_DEVICES_AVAILABLE).`when`(castContext).castState
        val manager = js.viewManagers["QpNxgMediaRouteBtnView"] as QpNxgMediaRouteButtonViewManager
        val button = manager.createViewInstance(ThemedReactContext(js.context,
            ContextThemeWrapper(js.context, androidx.appcompat.R.style.Theme_AppCompat)))
        assertEquals(View.GONE, button.visibility)
        val listener = captor<CastStateListener>().also { verify(castContext).addCastStateListener(it.capture()) }.value
        listener.onCastStateChanged(CastState.NOT_CONNECTED)
        assertEquals(View.VISIBLE, button.visibility)
        listener.onCastStateChanged(CastState.NO_DEVICES_AVAILABLE)
        assertEquals(View.GONE, button.visibility)
    }

    @Test
    fun sessionEventsReachJs() {
        await { cast.initWithConfig(it) }
        captor<CastStateListener>().also { verify(castContext).addCastStateListener(it.capture()) }.value
            .onCastStateChanged(CastState.NOT_CONNECTED)
        js.lastEvent("CastDeviceAvailable")
        val listener = sessionListener()
        listener.onSessionStarted(session, "session-1")
        assertEquals(mapOf("castDeviceID" to "device-1"), event("castSessionStarted"))
        verify(session).setMessageReceivedCallbacks(eq(ns), any())
        listener.onSessionStartFailed(session, 2100)
        assertEquals("Cast session failed to start", event("castSessionStartFailed")["castSessionError"])
        listener.onSessionEnded(session, 2005)
        assertEquals(mapOf("castSessionEndedError" to "Cast session ended with error", "castSessionEndedErrorCode" to "2005"),
            event("castSessionEnded"))
        verify(session).removeMessageReceivedCallbacks(ns)
    }

    @Test
    fun authorizeUserDataSendsTheUserContextAndRelaysTheReceiverReplies() {
        startSession()
        val request = map("castDeviceID", "cast-device-1", "platformClient", mapOf("id" to "dev-1", "type" to "androidmobile"))
        reject { cast.authorizeUserData(map("castDeviceID", "", "platformClient", mapOf("id" to "dev-1", "type" to "androidmobile")), it) }
        assertEquals("PlatformAuthorizer not configured", reject { cast.authorizeUserData(request, it) }.error.getString("errorDescription"))

        val platform = js.module<QPNxgPlatformAuthorizerModule>("QPNxgPlatformAuthorizer")
        await { platform.initWithConfig(map("clientID", "qp-client", "clientSecret", "qp-secret",
            "endpointURL", "http://127.0.0.1:1/oauth2/token", "xClientID", "qp-x-client"), it) }
        val authorized = JsPromise().also { cast.authorizeUserData(request, it) }
        val callbackID = (event("fetchUserAuthorizationToken")["userAuthCallbackID"] as Number).toInt()
        await { platform.completeUserAuthTokenFetch(callbackID, "user-token", null, it) }
        authorized.await()
        idle()
        val sent = captor<String>().also { verify(session).sendMessage(eq(ns), it.capture()) }.value
        assertEquals(JSONObject("""{"messageName":"userContext","messageType":"info","messageOrigin":"sender","message":
            {"userAuthToken":"user-token","platformClient":{"name":"androidmobile","id":"dev-1"},
             "platformProxyClient":{"name":"chromecast","id":"cast-device-1"}}}""").toString(), JSONObject(sent).toString())

        val channel = captor<Cast.MessageReceivedCallback>().also { verify(session).setMessageReceivedCallbacks(eq(ns), it.capture()) }.value
        fun reply(name: String, type: String, message: String) = channel.onMessageReceived(device, ns,
            """{"messageName":"$name","messageType":"$type","messageOrigin":"receiver","message":$message}""")
        val error = """{"errorCode":5.0,"errorMessage":"denied","componentErrorCode":7.0}"""
        reply("deviceRegistration", "success", "{}")
        js.lastEvent("castSessionDeviceRegSuccess")
        reply("deviceRegistration", "error", error)
        assertEquals("denied", event("castSessionDeviceRegErr")["castSessionDeviceRegErrMsg"])
        reply("playbackAuthorisation", "success", "{}")
        js.lastEvent("castSessionPlaybackAuth")
        reply("playbackAuthorisation", "error", error)
        assertEquals("denied", event("castSessionPlaybackAuthError")["castSessionPlaybackAuthErrorMsg"])

        // JS answering the token request with an error rejects the call.
        val refused = JsPromise().also { cast.authorizeUserData(request, it) }
        idle()
        val nextID = (event("fetchUserAuthorizationToken")["userAuthCallbackID"] as Number).toInt()
        await { platform.completeUserAuthTokenFetch(nextID, null, map("errorCode", 41.0, "errorDescription", "no user"), it) }
        assertEquals("no user", refused.awaitRejection().getString("errorDescription"))
    }

    @Test
    fun castMediaLoadsTheAssetOnTheReceiver() {
        startSession()
        castMedia("VOD")
        idle()
        val request = captor<MediaLoadRequestData>().also { verify(client).load(it.capture()) }.value
        val info: MediaInfo = request.mediaInfo!!
        assertEquals("media-1", info.contentId)
        assertEquals(5000L, request.currentTime)
        assertEquals("Media one", info.metadata!!.getString(MediaMetadata.KEY_TITLE))
        assertEquals("http://127.0.0.1/media-1.png", info.metadata!!.images[0].url.toString())
        val asset = info.customData!!.getJSONObject("castAsset")
        assertEquals("""{"x-extra":"1"}""", asset.getJSONObject("headers").toString())
        val platformAsset = asset.getJSONObject("platformAsset")
        assertEquals(listOf("media-1", "vod", "quickplay", 5000), listOf(platformAsset["mediaID"], platformAsset["consumptionType"],
            platformAsset["catalogType"], platformAsset["initialPlaybackPositionMs"]))

        // A consumption type the enum lacks is dropped without an exception escaping the coroutine.
        val uncaught = mutableListOf<Throwable>()
        val handler = Thread.currentThread().uncaughtExceptionHandler
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> uncaught.add(e) }
        try {
            castMedia("CATCHUP")
            idle()
        } finally {
            Thread.currentThread().uncaughtExceptionHandler = handler
        }
        assertEquals(listOf<Throwable>(), uncaught)
        verify(client).load(any(MediaLoadRequestData::class.java))
    }

    @Test
    fun transportCallsReachTheRemoteMediaClient() {
        startSession()
        await { cast.attachListener(it) }
        await { cast.playCast(it) }
        verify(client).play()
        assertEquals("STARTED", event("castStateChange")["playbackState"])
        await { cast.pauseCast(it) }
        verify(client).pause()
        await { cast.seek(90_000, it) }
        val seek = captor<MediaSeekOptions>().also { verify(client).seek(it.capture()) }.value
        assertEquals(90_000L, seek.position)
        assertEquals("ACTIVE", event("castStateChange")["seekingState"])
        await { cast.stopCast(it) }
        verify(client).stop()
        assertEquals("IDLE", event("castStateChange")["playbackState"])
    }

    @Test
    fun castStateAndPlaybackState() {
        await { cast.initWithConfig(it) }
        for ((state, name) in listOf(CastState.NO_DEVICES_AVAILABLE to "noDevicesAvailable", CastState.NOT_CONNECTED to "notConnected",
                CastState.CONNECTING to "connecting", CastState.CONNECTED to "connected")) {
            doReturn(state).`when`(castContext).castState
            assertEquals(name, await { cast.getCastState(it) })
        }
        assertEquals("", await { cast.getCastPlaybackState(it) })
        sessionListener().onSessionStarted(session, "session-1")
        idle()
        doReturn(MediaStatus.PLAYER_STATE_PAUSED).`when`(status).playerState
        clientCallback().onStatusUpdated()
        assertEquals("PAUSED", await { cast.getCastPlaybackState(it) })
    }

    @Test
    fun setCastPreferredTrackVariantActivatesTheMatchingReceiverTrack() {
        startSession()
        doReturn(MediaInfo.Builder("media-1").setMediaTracks(listOf(
            MediaTrack.Builder(1, MediaTrack.TYPE_TEXT).setLanguage("en").build(),
            MediaTrack.Builder(2, MediaTrack.TYPE_TEXT).setLanguage("fr").build())).build()).`when`(status).mediaInfo
        castMedia("VOD")
        idle()
        await { cast.setCastPreferredTrackVariant("TEXT", map("type", "TEXT", "languageCode", "fr", "mimeType", "text/vtt"), it) }
        verify(client).setActiveMediaTracks(longArrayOf(2))
        reject { cast.setCastPreferredTrackVariant("SUBTITLE", map("type", "TEXT", "languageCode", "fr", "mimeType", "text/vtt"), it) }
    }

    @Test
    fun attachedListenerRelaysCastEventsUntilDetached() {
        startSession()
        await { cast.attachListener(it) }
        doReturn(MediaInfo.Builder("media-1").setMediaTracks(listOf(
            MediaTrack.Builder(3, MediaTrack.TYPE_AUDIO).setLanguage("es").setContentType("audio/mp4").build())).build()).`when`(status).mediaInfo
        castMedia("VOD")
        idle()
        js.lastEvent("castTrackAvailabilityChanged")
        await { cast.setCastPreferredTrackVariant("AUDIO", map("type", "AUDIO", "languageCode", "es", "mimeType", "audio/mp4"), it) }
        assertEquals(mapOf("languageCode" to "es", "mimeType" to "audio/mp4", "type" to "AUDIO", "displayName" to "Español"),
            event("castTrackVariantChanged"))
        doReturn(MediaStatus.PLAYER_STATE_BUFFERING).`when`(status).playerState
        clientCallback().onStatusUpdated()
        assertEquals(mapOf("playbackState" to "STARTED", "bufferingState" to "ACTIVE", "seekingState" to "INACTIVE"),
            event("castStateChange").filterKeys { it.endsWith("State") })
        val progress = captor<RemoteMediaClient.ProgressListener>().also { verify(client).addProgressListener(it.capture(), anyLong()) }.value
        progress.onProgressUpdated(1_000, 60_000)
        assertEquals(1_000, (event("castProgressUpdate")["currentPosition"] as Number).toInt())
        val mediaError = mock(MediaError::class.java)
        doReturn(104).`when`(mediaError).detailedErrorCode
        clientCallback().onMediaError(mediaError)
        assertEquals(104, (js.lastEvent("castError") as ReadableMap).getMap("error")!!.getInt("errorCode"))

        await { cast.detachListener(it) }
        val before = count("castProgressUpdate")
        progress.onProgressUpdated(2_000, 60_000)
        idle()
        assertEquals(before, count("castProgressUpdate"))
    }
}
