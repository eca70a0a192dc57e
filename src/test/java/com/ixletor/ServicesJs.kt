package com.ixletor

import android.os.Looper
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import com.ixletor.JsHost.JsPromise
import java.time.Duration
import java.util.Properties
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/** JS for the services tests: a stub server, the package's modules, a platform authorizer whose user-token requests JS answers with [user]. */
class ServicesJs(vararg stubConfig: Pair<String, String>, user: String = "user-1") {
    val stub: StubServer = StubServer(Properties(System.getProperties()).apply { stubConfig.forEach { setProperty(it.first, it.second) } }).start(0)
    val js = JsHost()
    private val platform = js.module<QPNxgPlatformAuthorizerModule>("QPNxgPlatformAuthorizer")

    init {
        js.context.addEventListener { name, body ->
            if (name == "fetchUserAuthorizationToken") {
                platform.completeUserAuthTokenFetch((body as ReadableMap).getInt("userAuthCallbackID"), user, null, JsPromise())
            }
        }
        call { platform.initWithConfig(JsHost.platformConfig("${stub.baseUrl()}/oauth2/token", "qp-secret"), it) }
    }

    fun promise(method: (Promise) -> Unit) = JsPromise().also(method)

    fun call(method: (Promise) -> Unit): Any? = promise(method).await()

    fun logged(): List<StubServer.Logged> = synchronized(stub.requests) { stub.requests.toList() }

    /** The requests the stub server answered, as "METHOD path -> status". */
    fun requests() = logged().map { "${it.method()} ${it.path()} -> ${it.status()}" }

    /** Waits with the clock running (players and timers go on). */
    fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; requests: ${requests()}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    fun close() {
        call { platform.dispose(it) }
        stub.stop()
    }
}
