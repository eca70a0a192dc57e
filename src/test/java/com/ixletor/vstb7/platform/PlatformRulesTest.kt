/*
 * Tests PlatformAuthorizer's token cache and the error codes of platform calls against one
 * MockWebServer. Its dispatcher answers /token from tokenReply and any other path from
 * serviceReply. Each /token request increments tokens, so the nth token handed out is named t<n>,
 * which lets a test tell a cached token from a fresh one. token() and service() block on the
 * suspend APIs, and tests swap the volatile replies between calls to steer each outcome.
 * testAuthorizer, defined here, is also used by other test classes in the package.
 */
package com.ixletor.vstb7.platform

import com.ixletor.JsHost
import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.platform.player.PlatformPlayer
import com.ixletor.vstb7.player.drm.DRMKeyRequest
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock

/** The shared PlatformAuthorizer of a test; its delegate answers every user-token request with [user]. */
internal fun testAuthorizer(tokenUrl: String, id: String = "c", secret: String = "s", user: String = "u") = PlatformAuthorizer.Builder()
    .withConfig(PlatformAuthConfig.Builder().id(id).secret(secret).xClientId("x").tokenEndPointURL(tokenUrl).build())
    .userAuthorizationDelegate(object : UserAuthorizationDelegate {
        // Completes the callback at once with the fixed user token and no error, so user
        // authorization never fails in these tests.
        override fun fetchUserAuthorizationToken(callback: Callback<UserAuthorizationData, Error>) =
            callback.complete(UserAuthorizationData(user), null)
    })
    .build(RuntimeEnvironment.getApplication())

/** Token cache (guard, refresh, 401) and the error codes of transport and body failures. */
@RunWith(RobolectricTestRunner::class)
class PlatformRulesTest {
    private val tokens = AtomicInteger()
    // Volatile because the dispatcher reads the replies on the server's threads while tests
    // replace them; by default a token lives 100 s.
    @Volatile private var tokenReply = { n: Int -> MockResponse().setBody("""{"access_token":"t$n","expires_in":100,"token_type":"Bearer"}""") }
    // The default service answer is an empty 200.
    @Volatile private var serviceReply = MockResponse()
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path == "/token") tokenReply(tokens.incrementAndGet()) else serviceReply
        }
    }
    private val authorizer = testAuthorizer(server.url("/token").toString())
    private val client = FoundationFactory.defaultPlatformFactory().httpClientBuilder().build()

    @After
    fun tearDown() {
        authorizer.dispose()
        server.shutdown()
    }

    private fun token(): Result<String, Error> = runBlocking {
        // Unwraps the access token and passes a failure on unchanged.
        when (val result = authorizer.ensureAuthorization()) {
            is Result.Success -> Result.Success(result.value.accessToken)
            is Result.Failure -> result
        }
    }

    private fun service(): Result<Any, Error> = runBlocking {
        // A GET to /svc carrying the authorizer's token; the envelope is then resolved into its
        // data or an error.
        client.singleDataAuhtorizedCallWith<Unit, Any>(authorizer) { url(server.url("/svc").toString()); get() }
            .awaitPlatformResult().resolveServiceSingleDataResult()
    }

    // A success here ends in a ClassCastException.
    private fun errorCode(result: Result<*, Error>) = (result as Result.Failure).value.errorCode

    // A platform envelope with the given header code and errors array, and data {"k":1}.
    private fun envelope(code: Int, errors: String) =
        MockResponse().setBody("""{"header":{"source":"s","code":$code,"message":"m","errors":$errors},"data":{"k":1}}""")

    @Test
    fun tokenIsReusedOnlyWhileMoreThanTheGuardPercentOfItsLifetimeRemains() {
        // With a 100 s lifetime, t1 is still reused with 6 s left (94 s elapsed), while with 5 s
        // left (95 s elapsed) a second request yields t2; the shadow clock makes the elapsed time
        // exact.
        assertEquals(Result.Success("t1"), token())
        ShadowSystemClock.advanceBy(Duration.ofSeconds(94))
        assertEquals(Result.Success("t1"), token())
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        assertEquals(Result.Success("t2"), token())
    }

    @Test
    fun tokenIsRefreshedInTheBackgroundBeforeItExpires() {
        // A 2 s lifetime, so the background refresh comes due while the test waits.
        tokenReply = { n -> MockResponse().setBody("""{"access_token":"t$n","expires_in":2,"token_type":"Bearer"}""") }
        assertEquals(Result.Success("t1"), token())
        JsHost.waitFor { token() == Result.Success("t2") } // from the store: the device clock stood still
    }

    @Test
    fun failedBackgroundRefreshesAreRetriedLessAndLessOften() {
        // Only the first request succeeds; every later one answers 503.
        tokenReply = { n -> if (n == 1) MockResponse().setBody("""{"access_token":"t1","expires_in":2,"token_type":"Bearer"}""") else MockResponse().setResponseCode(503) }
        assertEquals(Result.Success("t1"), token())
        JsHost.waitFor { tokens.get() == 2 }
        Thread.sleep(2000) // failures at 0, 0.1, 0.3, 0.7 and 1.5 s, not every 0.1 s
        // Doubling gaps of 0.1, 0.2, 0.4 and 0.8 s give five failures in the window, or six
        // requests counting the first token, so seven leaves one spare. Retrying every 0.1 s would
        // give about twenty.
        assertTrue("${tokens.get()} token requests", tokens.get() <= 7)
    }

    @Test
    fun drmKeyFetchFailsWhenAuthorizationFails() {
        // Every token request is refused, so the key request cannot get a token.
        tokenReply = { MockResponse().setResponseCode(401).setBody("""{"error":"invalid_client"}""") }
        var failure: Error? = null
        // The callback only records the error it is handed.
        PlatformPlayer.defaultDRMDelegate().onKeyResponseRequired("", DRMKeyRequest(server.url("/licence").toString(), "challenge".toByteArray())) { _, error -> failure = error }
        JsHost.waitFor { failure != null }
        assertEquals(66053, failure!!.errorCode)
    }

    @Test
    fun unauthorizedAnswerWipesTheToken() {
        serviceReply = envelope(401, "[]").setResponseCode(401)
        assertEquals(131330, errorCode(service()))
        // service() first fetched t1, and the 401 dropped it: the next token() asks /token again
        // and gets t2.
        assertEquals(Result.Success("t2"), token())
    }

    @Test
    fun transportAndBodyFailuresMapToErrorCodes() {
        tokenReply = { MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST) }
        // A dropped connection on /token maps to 65793, and both an HTML body and a 401 carrying
        // an OAuth error body map to 131329.
        assertEquals(65793, errorCode(token()))
        tokenReply = { MockResponse().setBody("<html/>") }
        assertEquals(131329, errorCode(token()))
        tokenReply = { MockResponse().setResponseCode(401).setBody("""{"error":"invalid_client"}""") }
        assertEquals(131329, errorCode(token()))

        // Restores good tokens so the service calls below get past authorization.
        tokenReply = { n -> MockResponse().setBody("""{"access_token":"t$n","expires_in":100,"token_type":"Bearer"}""") }
        serviceReply = MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
        // On the service path a dropped connection gives 65796 and a non-JSON body gives 131333.
        assertEquals(65796, errorCode(service()))
        serviceReply = MockResponse().setBody("<html/>")
        assertEquals(131333, errorCode(service()))
        serviceReply = envelope(404, """[{"code":40010203,"description":"gone"}]""")
        val failure = (service() as Result.Failure).value
        // A non-zero envelope code gives the outer 131334, with the listed error's own code as
        // internalError.
        assertEquals(listOf(131334, 40010203), listOf(failure.errorCode, failure.internalError?.errorCode))
        serviceReply = envelope(500, "[]")
        // With an empty errors list the internal code is 261.
        assertEquals(261, (service() as Result.Failure).value.internalError?.errorCode)
        serviceReply = envelope(0, "[]")
        // Code 0 yields the data map, with numbers as Double.
        assertEquals(Result.Success(mapOf("k" to 1.0)), service())
    }
}
