package com.ixletor.vstb7.platform

import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.platform.model.AdobePrimetimeAuthRequest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class PlatformCoreExtensionsTest {
    @Test
    fun primetimeTokenAndGeoLocationComeFromTheServer() {
        val stub = StubServer().start(0)
        val authorizer = PlatformAuthorizer.Builder()
            .withConfig(PlatformAuthConfig.Builder().id("qp-client").secret("qp-secret").xClientId("x")
                .tokenEndPointURL("${stub.baseUrl()}/oauth2/token").build())
            .userAuthorizationDelegate(object : UserAuthorizationDelegate {
                override fun fetchUserAuthorizationToken(callback: Callback<UserAuthorizationData, Error>) =
                    callback.complete(UserAuthorizationData("user-1"), null)
            })
            .build(RuntimeEnvironment.getApplication())
        try {
            runBlocking {
                val token = PlatformCoreExtensions.getAdobePrimetimeToken(stub.baseUrl(), AdobePrimetimeAuthRequest("dev-1", "pixel"), authorizer)
                assertTrue((token as Result.Success).value.token.isNotEmpty())
                val location = PlatformCoreExtensions.getGeoLocation(stub.baseUrl(), authorizer, mapOf("ip" to "127.0.0.1"))
                assertEquals(listOf("PH", "Philippines"), (location as Result.Success).value.let { listOf(it.country, it.countryName) })
            }
        } finally {
            authorizer.dispose()
            stub.stop()
        }
    }
}
