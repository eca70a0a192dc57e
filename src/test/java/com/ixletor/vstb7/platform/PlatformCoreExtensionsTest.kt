/*
 * Calls PlatformCoreExtensions and ContentAuthorizer directly against a StubServer created for
 * each test. One test authorizer, whose token endpoint is on that stub, is shared by the calls.
 * The expected values are the stub's canned answers. The authorizer is disposed and the stub
 * stopped after every test.
 */
package com.ixletor.vstb7.platform

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.platform.model.AdobePrimetimeAuthRequest
import com.ixletor.vstb7.platform.model.ConsumptionType
import com.ixletor.vstb7.platform.model.LicenseRefreshRequest
import com.ixletor.vstb7.platform.model.MediaType
import com.ixletor.vstb7.platform.model.PlatformAsset
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubserver.StubServer

/** SDK calls that the RN layer doesn't reach, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class PlatformCoreExtensionsTest {
    private val stub = StubServer().start(0)
    private val authorizer = testAuthorizer("${stub.baseUrl()}/oauth2/token", "qp-client", "qp-secret", "user-1")

    @After
    fun tearDown() {
        authorizer.dispose()
        stub.stop()
    }

    @Test
    fun primetimeTokenAndGeoLocationComeFromTheServer() = runBlocking {
        val token = PlatformCoreExtensions.getAdobePrimetimeToken(stub.baseUrl(), AdobePrimetimeAuthRequest("dev-1", "pixel"), authorizer)
        // Only a non-empty token is required; its value is not checked.
        assertTrue((token as Result.Success).value.token.isNotEmpty())
        val location = PlatformCoreExtensions.getGeoLocation(stub.baseUrl(), authorizer, mapOf("ip" to "127.0.0.1"))
        // The ip value is passed along as a parameter, and the stub's country code and name are
        // expected back.
        assertEquals(listOf("PH", "Philippines"), (location as Result.Success).value.let { listOf(it.country, it.countryName) })
    }

    @Test
    fun licenseRefreshAnswersWithTheServersLicenseUrl() = runBlocking {
        val client = DefaultDeviceInfoPlatformClient("unique-1", "androidmobile")
        // Every base URL the builder takes points at the stub.
        val contentAuthorizer = ContentAuthorizer.Builder(RuntimeEnvironment.getApplication(), stub.baseUrl(), stub.baseUrl(), stub.baseUrl())
            .platformClient(client).build()
        // null passes no extra headers, and the VOD DASH asset yields a token that carries the
        // license URL and refresh token.
        val token = (contentAuthorizer.authorizePlayback(PlatformAsset("media-1", MediaType.DASH, ConsumptionType.VOD, "movie"), null) as Result.Success).value
        val request = LicenseRefreshRequest.Builder().platformClient(client).contentId("media-1")
            .licenseUrl(token.licenseURL).licenseRefreshToken(token.licenseRefreshToken!!).build()
        val refreshed = contentAuthorizer.licenseRefresh(request, null)
        // On failure the expected URL is compared with the result's text, so the assertion message
        // shows the error.
        assertEquals("${stub.baseUrl()}/drm/license", (refreshed as? Result.Success)?.value?.licenseUrl ?: refreshed.toString())
    }
}
