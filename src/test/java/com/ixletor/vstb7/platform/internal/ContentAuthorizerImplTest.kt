/*
 * Tests ContentAuthorizerImpl's device-registration cache with a counting registration service,
 * then a full playback authorization through ContentAuthorizer.Builder against a MockWebServer.
 * The server answers /token with a bearer token, /device/app/register with a registration
 * envelope, and any other path with a content authorization envelope. The counting service names
 * each token after its call number, so d1 and d2 reveal how many registrations ran. The last test
 * reads back every recorded request to check the register body, the authorize JSON and headers,
 * and the HS256 X-Device-Id token signed with the registration secret.
 */
package com.ixletor.vstb7.platform.internal

import android.provider.Settings
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.platform.ClientRegistrationService
import com.ixletor.vstb7.platform.ContentAuthorizer
import com.ixletor.vstb7.platform.DefaultDeviceInfoPlatformClient
import com.ixletor.vstb7.platform.PlatformClient
import com.ixletor.vstb7.platform.testAuthorizer
import com.ixletor.vstb7.platform.model.ClientRegistrationToken
import com.ixletor.vstb7.platform.model.ConsumptionType
import com.ixletor.vstb7.platform.model.DrmType
import com.ixletor.vstb7.platform.model.MediaType
import com.ixletor.vstb7.platform.model.PlatformAsset
import com.ixletor.vstb7.platform.model.PlaybackMode
import com.squareup.moshi.Moshi
import java.util.Base64
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Registration reuse, sharing and failures; the request JSON and the signed X-Device-Id sent with it. */
@RunWith(RobolectricTestRunner::class)
class ContentAuthorizerImplTest {
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            // Every path answers 200; only the body differs.
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(when (request.path) {
                "/token" -> """{"access_token":"t1","expires_in":3600,"token_type":"Bearer"}"""
                "/device/app/register" -> envelope("""{"secret":"s3cret","expiry":60,"deviceId":"dev-9"}""")
                else -> envelope("""{"contentId":"m-1","contentUrl":"http://media/m-1.m3u8","mediaFormat":"hls"}""")
            })
        }
    }
    private val authorizer = testAuthorizer(server.url("/token").toString())

    @After
    fun tearDown() {
        authorizer.dispose()
        server.shutdown()
    }

    /**
     * system_time is in milliseconds, and 1000000000000 ms becomes iat 1e9 s in the device token.
     */
    private fun envelope(data: String) =
        """{"header":{"source":"s","code":0,"message":"OK","system_time":1000000000000,"errors":[]},"data":$data}"""

    /** Counts registrations; each waits for [gate], then fails while [fail] is set. */
    private class Registrations : ClientRegistrationService {
        val calls = AtomicInteger()
        /**
         * Starts already completed, so registrations pass straight through unless a test swaps in
         * an open gate.
         */
        @Volatile var gate = CompletableDeferred(Unit)
        @Volatile var fail = false

        override suspend fun registerClient(platformClient: PlatformClient, platformProxyClient: PlatformClient?): Result<ClientRegistrationToken, Error> {
            // Counted before waiting at the gate, so attempts that end in failure still advance
            // the number.
            val n = calls.incrementAndGet()
            gate.await()
            // Call n yields secret s<n> and device id d<n>, with expiry 60.
            return if (fail) Result.Failure(com.ixletor.vstb7.error.Error(1, "down")) else Result.Success(ClientRegistrationToken("s$n", 60, "d$n"))
        }
    }

    private fun impl(registrations: Registrations) = ContentAuthorizerImpl(registrations,
        ContentAuthorizationServiceImpl(server.url("/").toString(), null, authorizer), DefaultDeviceInfoPlatformClient("id-1", "androidtv"), null)

    private fun deviceId(result: Result<ClientRegistrationToken, Error>) = (result as Result.Success).value.deviceID

    @Test
    fun registrationIsSharedByConcurrentCallersAndKeptUntilInvalidated() = runBlocking {
        val registrations = Registrations().apply { gate = CompletableDeferred() }
        val authorizer = impl(registrations)
        // Three callers start on IO threads while the gate is still closed.
        val callers = List(3) { async(Dispatchers.IO) { authorizer.ensureDeviceRegistration() } }
        // Gives all three time to reach registration while the first one waits at the gate.
        delay(300)
        registrations.gate.complete(Unit)
        // All three get d1, so only one registration ran and the other callers received its
        // result.
        assertEquals(listOf("d1", "d1", "d1"), callers.awaitAll().map(::deviceId))
        // A later call reuses the stored d1 without registering.
        assertEquals("d1", deviceId(authorizer.ensureDeviceRegistration()))
        authorizer.invalidateDeviceToken()
        // Invalidation drops the stored registration, so the next call registers again as call 2.
        assertEquals("d2", deviceId(authorizer.ensureDeviceRegistration()))
    }

    @Test
    fun failedRegistrationIsNotKept() = runBlocking {
        val registrations = Registrations().apply { fail = true }
        val authorizer = impl(registrations)
        // The failing attempt is call 1.
        assertTrue(authorizer.ensureDeviceRegistration() is Result.Failure)
        registrations.fail = false
        // d2 shows that a second registration ran rather than a stored failure being returned.
        assertEquals("d2", deviceId(authorizer.ensureDeviceRegistration()))
    }

    @Test
    fun authorizationSendsTheRequestJsonAndADeviceJwsSignedWithTheRegistrationSecret() {
        // Fixes the ANDROID_ID that becomes UniqueId in the register body.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "a1b2")
        val contentAuthorizer = ContentAuthorizer.Builder(RuntimeEnvironment.getApplication(), server.url("/").toString(), server.url("/").toString()).build()
        val asset = PlatformAsset("m-1", MediaType.HLS, ConsumptionType.LIVE, "channel", DrmType.WIDEVINE,
            playbackMode = PlaybackMode.RESTART, startTime = "2024-01-01T10:00:00Z")
        // the answer leaves out the defaulted licenseUrl, drm and keyframe
        val token = runBlocking { withTimeout(20_000) { contentAuthorizer.authorizePlayback(asset, mapOf("X-Extra" to "1")) } }
        // contentURL comes straight from the content envelope.
        assertEquals("http://media/m-1.m3u8", (token as Result.Success).value.contentURL)

        // Drains every request the server recorded, keyed by path, once the blocking
        // authorizePlayback has returned.
        val requests = List(server.requestCount) { server.takeRequest() }.associateBy { it.path }
        assertEquals("""{"UniqueId":"a1b2"}""", requests["/device/app/register"]!!.body.readUtf8())
        val authorize = requests["/media/content/authorize"]!!
        // Moshi parses JSON numbers as Double, hence 1e9 below.
        val json = Moshi.Builder().build().adapter(Map::class.java)
        // The request names the registered device dev-9, sends an empty proxyDeviceId, and writes
        // every value as a string, disableSsai included. Delivery and quality, which the asset
        // leaves unset, get default values. The manufacturer, model and OS version fields are left
        // out of the comparison.
        assertEquals(mapOf("deviceName" to PlatformClient.deviceType, "deviceId" to "dev-9", "deviceOs" to "Android",
            "proxyDeviceId" to "", "contentId" to "m-1", "mediaFormat" to "hls", "contentTypeId" to "live",
            "catalogType" to "channel", "drm" to "widevine", "delivery" to "streaming", "quality" to "medium",
            "playbackMode" to "restart", "startTime" to "2024-01-01T10:00:00Z", "disableSsai" to "false"),
            json.fromJson(authorize.body.readUtf8())!!.filterKeys { it !in setOf("deviceManufacturer", "deviceModelName", "deviceOsVersion") })
        // The request carries Bearer t1 from /token, the delegate's user token "u" as
        // X-Authorization, the configured client id "x", and the extra header passed to
        // authorizePlayback.
        assertEquals(listOf("Bearer t1", "u", "x", "1"),
            listOf("Authorization", "X-Authorization", "X-Client-Id", "X-Extra").map { authorize.getHeader(it) })

        // The device token is a compact JWS in three parts.
        val (header, claims, signature) = authorize.getHeader("X-Device-Id")!!.split('.')
        val decoder = Base64.getUrlDecoder()
        assertEquals("HS256", json.fromJson(String(decoder.decode(header)))!!["alg"])
        // iat from the server time latched off the registration answer; exp 300 s later, in seconds
        assertEquals(mapOf("deviceId" to "dev-9", "aud" to "playback-auth-service", "iat" to 1e9, "exp" to 1e9 + 300),
            json.fromJson(String(decoder.decode(claims))))
        // It is signed with the secret from the registration answer.
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec("s3cret".toByteArray(), "HmacSHA256")) }
        assertArrayEquals(mac.doFinal("$header.$claims".toByteArray()), decoder.decode(signature))
    }
}
