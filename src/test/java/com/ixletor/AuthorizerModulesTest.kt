/*
 * Calls the platform and content authorizer modules with JsPromise, as JS would, against a stub
 * server. The content authorizer needs the platform one configured first, and configure does both
 * in that order. Some content calls emit a fetchUserAuthorizationToken event. answerUserToken
 * answers it through completeUserAuthTokenFetch, using the callback id the event carried. tearDown
 * disposes the platform authorizer and stops the server.
 */
package com.ixletor

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import com.ixletor.JsHost.JsPromise
import com.ixletor.JsHost.map
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer

/** The jobs of QPNxgPlatformAuthorizer and QPNxgContentAuthorizer as JS calls them, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class AuthorizerModulesTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own stub server, JsHost and
     * modules.
     */
    private val stub = StubServer().start(0)
    private val js = JsHost()
    private val platform = js.module<QPNxgPlatformAuthorizerModule>("QPNxgPlatformAuthorizer")
    private val content = js.module<QPNxgContentAuthorizerModule>("QPNxgContentAuthorizer")

    @After
    fun tearDown() {
        call { platform.dispose(it) }.await()
        stub.stop()
    }

    /**
     * The promise is returned unawaited, so each test chooses await or awaitRejection.
     */
    private fun call(method: (Promise) -> Unit) = JsPromise().also(method)

    /**
     * The default secret is the one the stub's OAuth client accepts, and tests pass "wrong" to
     * make token requests fail.
     */
    private fun platformConfig(secret: String = "qp-secret") = JsHost.platformConfig("${stub.baseUrl()}/oauth2/token", secret)

    private fun configure() {
        call { platform.initWithConfig(platformConfig(), it) }.await()
        call { content.initWithConfig(map("clientRegistrationEndpointURL", stub.baseUrl(), "contentAuthEndpointURL", stub.baseUrl()), it) }.await()
    }

    /** JS answers the next fetchUserAuthorizationToken event with a user token, or with an error map. */
    private fun answerUserToken(promise: JsPromise, user: String?, error: ReadableMap? = null): JsPromise {
        // lastEvent waits until the event has come. The events are then cleared, so the next
        // answerUserToken waits for a new event instead of reading this one again.
        val id = (js.lastEvent("fetchUserAuthorizationToken") as ReadableMap).getInt("userAuthCallbackID")
        synchronized(js.events) { js.events.clear() }
        // This awaits only the answer call, and the promise of the call that asked for the token
        // is returned for the caller to settle.
        call { platform.completeUserAuthTokenFetch(id, user, error, it) }.await()
        return promise
    }

    private fun asset(mediaID: String) = map("mediaID", mediaID, "mediaType", "DASH", "consumptionType", "VOD",
        "catalogType", "movie", "drmType", "NONE", "deliveryType", "STREAMING", "quality", "HIGH", "playbackMode", "")

    @Test
    fun platformAuthorizerIsConfiguredOnceUntilDisposed() {
        call { platform.initWithConfig(platformConfig(), it) }.await()
        assertEquals(true, call { platform.isConfigured(it) }.await())
        // A second init while configured is rejected, and only dispose clears the configured
        // state.
        call { platform.initWithConfig(platformConfig(), it) }.awaitRejection()
        call { platform.dispose(it) }.await()
        assertEquals(false, call { platform.isConfigured(it) }.await())
    }

    @Test
    fun ensureAuthorizationResolvesTheTokenOrRejects() {
        call { platform.initWithConfig(platformConfig(), it) }.await()
        val token = call { platform.ensureAuthorization(it) }.await() as ReadableMap
        assertEquals(listOf("Bearer", 3600, "offline openid"),
            listOf(token.getString("tokenType"), token.getInt("tokenExpiresInSeconds"), token.getString("scope")))
        assertTrue(token.getString("accessToken")!!.isNotEmpty())

        call { platform.dispose(it) }.await()
        // Init with the wrong secret still resolves, and the failure shows only when
        // ensureAuthorization asks the stub for a token.
        call { platform.initWithConfig(platformConfig("wrong"), it) }.await()
        assertEquals(131329, call { platform.ensureAuthorization(it) }.awaitRejection().getInt("errorCode"))
    }

    @Test
    fun userTokenRoundTripAuthorizesTheCallOrFailsIt() {
        configure()
        // A first registration asks JS for a user token, and answering with "user-1" lets it
        // resolve.
        answerUserToken(call { content.ensureClientRegistration(it) }, "user-1").await()

        val failed = call { content.authorizePlayback(asset("media-1"), null, it) }
        // Answering with no user and an error map rejects authorizePlayback, but with error code
        // 65796, not the 259 that JS sent.
        val error = answerUserToken(failed, null, map("errorCode", 259, "errorDescription", "no user")).awaitRejection()
        assertEquals(65796, error.getInt("errorCode"))
    }

    @Test
    fun contentAuthorizerNeedsThePlatformAuthorizerAndIsConfiguredOnce() {
        val config = map("clientRegistrationEndpointURL", stub.baseUrl(), "contentAuthEndpointURL", stub.baseUrl())
        // Init is rejected while the platform authorizer is not configured.
        call { content.initWithConfig(config, it) }.awaitRejection()
        configure()
        assertEquals(true, call { content.isConfigured(it) }.await())
        call { content.initWithConfig(config, it) }.awaitRejection()
        call { content.dispose(it) }.await()
        assertEquals(false, call { content.isConfigured(it) }.await())
    }

    @Test
    fun clientRegistrationIsMadeAndInvalidated() {
        configure()
        answerUserToken(call { content.ensureClientRegistration(it) }, "user-1").await()
        call { content.ensureClientRegistration(it) }.await() // kept: no authorized call, no event
        // Invalidating drops the registration, so the next ensureClientRegistration asks JS for a
        // user token again.
        call { content.invalidateClientToken(it) }.await()
        answerUserToken(call { content.ensureClientRegistration(it) }, "user-1").await()
    }

    @Test
    fun authorizePlaybackResolvesTheStubServersContentUrlOrRejects() {
        configure()
        // After a fresh configure, authorizePlayback asks for two user tokens: the first for
        // client registration and the second for the authorization itself.
        val registered = answerUserToken(call { content.authorizePlayback(asset("media-1"), map("X-Trace", "t1"), it) }, "user-1")
        val token = answerUserToken(registered, "user-1").await() as ReadableMap
        // Every field is read as a string, including the heartbeat flag "false".
        assertEquals(listOf("media-1", "${stub.baseUrl()}/media/media-1/manifest.mpd", "DASH", "NONE", "false"),
            listOf("contentID", "contentURL", "mediaType", "drmType", "heartbeatFlag").map { token.getString(it) })

        // The registration from the earlier call is kept, so an unknown media id needs only one
        // answer before it is rejected.
        val unknown = answerUserToken(call { content.authorizePlayback(asset("media-9"), null, it) }, "user-1")
        val error = unknown.awaitRejection()
        assertEquals(listOf("-1", 131334, 40010203), listOf(unknown.code, error.getInt("errorCode"), error.getMap("internalError")!!.getInt("errorCode")))

        // a request the SDK's builder refuses is rejected with its message, before any call
        val refused = call { content.authorizePlayback(asset(""), null, it) }.awaitRejection()
        assertEquals("contentID cannot be empty", refused.getString("errorDescription"))
    }
}
