/*
 * Exercises the HTTP client built by the default platform factory against a MockWebServer. It
 * checks how the request DSL becomes the wire request, how bodies, statuses and headers come back
 * on the call, and which exception types and error categories failures map to. It also checks that
 * a NONE log level keeps OkHttp's logger silent. Each test gets a fresh server, which is shut down
 * afterwards.
 */
package com.ixletor.vstb7.http

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.async.Result
import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HttpClientTest {
    private val server = MockWebServer()
    private val client = FoundationFactory.defaultPlatformFactory().httpClientBuilder().build()

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun buildsTheRequestAndMapsTheResponse() {
        // The status is 500 and the body is JSON, and execute still deserializes and returns that
        // body.
        server.enqueue(MockResponse().setResponseCode(500).setHeader("X-Out", "o").setBody("""{"n":1}"""))
        val call = client.callWith<String, Map<*, *>> {
            // The base path ends in a slash and pathSegment appends "items/7" with its slash kept,
            // giving /base/items/7; the space in the query value goes out as %20.
            url(server.url("/base/").toString())
            pathSegment("items/7")
            addQueryParam("q", "a b")
            header("X-In", "i")
            post("payload")
        }

        // JSON numbers come back as Double, hence 1.0.
        assertEquals(mapOf("n" to 1.0), call.execute())
        val recorded = server.takeRequest()
        assertEquals("POST /base/items/7?q=a%20b HTTP/1.1", recorded.requestLine)
        assertEquals("i", recorded.getHeader("X-In"))
        assertEquals("payload", recorded.body.readUtf8())
        // execute fills call.response with the status and headers; isSuccessful is false for 500.
        val response = call.response!!
        assertEquals(500, response.code)
        assertFalse(response.isSuccessful)
        assertEquals("o", response.headers["X-Out"])
    }

    @Test
    fun mapsFailuresToHttpClientExceptions() {
        // A 200 answer whose body is not JSON.
        server.enqueue(MockResponse().setBody("not json"))
        val call = client.callWith<Unit, Map<*, *>> { url(server.url("/").toString()) }
        try {
            call.execute()
            fail()
        } catch (e: ResponseDeserializationException) {
            assertEquals(131072, e.errorCategory())
            assertEquals(200, call.response!!.code) // status stays readable without a body
        }

        // The URL is taken while the server still runs; after shutdown nothing answers there, and
        // awaitResult returns the failure as a Result instead of throwing.
        val closed = server.url("/").toString()
        server.shutdown()
        val result = runBlocking { client.callWith<Unit, String> { url(closed) }.awaitResult() }
        assertTrue(result.toString(), (result as Result.Failure).value is CallInterruptedException)
        assertEquals(65536, result.value.errorCategory())
    }

    @Test
    fun rawResponseBodyIsReadAfterTheCall() {
        server.enqueue(MockResponse().setBody("raw"))
        // Asking for ResponseBody skips deserialization, and the raw bytes are read after execute
        // has returned.
        val body = client.callWith<Unit, ResponseBody> { url(server.url("/").toString()) }.execute()
        assertEquals("raw", String(body.bytes()))
    }

    @Test
    fun logLevelNoneLogsNothing() {
        // A copy-on-write list, as log records may arrive from OkHttp's own threads.
        val logged = CopyOnWriteArrayList<String>()
        val okHttpLog = Logger.getLogger(OkHttpClient::class.java.name)
        val handler = object : Handler() {
            override fun publish(record: LogRecord) { logged += record.message }
            override fun flush() {}
            override fun close() {}
        }
        server.enqueue(MockResponse().setBody("quiet"))
        // The handler is attached only around the call and removed in finally, so it cannot pick
        // up records from other tests.
        okHttpLog.addHandler(handler)
        try {
            // The NONE level is set on a client derived through newBuilder, and that client makes
            // the call.
            client.newBuilder().setLogLevel(HttpLogLevel.NONE).build().callWith<Unit, String> { url(server.url("/").toString()) }.execute()
        } finally {
            okHttpLog.removeHandler(handler)
        }
        assertEquals(listOf<String>(), logged)
    }
}
