/*
 * Adapts an OkHttpClient to the HttpClient interface: each callWith builds an OkHttpRequestAdapter
 * from either a builder lambda or an existing Request, creates an OkHttp call for its internal
 * request and wraps it in an OkHttpCallAdapter with the expected response type. Timeouts are read
 * straight from the wrapped client. OkHttpClientBuilder configures an OkHttp builder and produces
 * a new adapter, starting with a BASIC logging interceptor that later setLogLevel calls replace.
 */
package com.ixletor.vstb7.http.internal

import com.newrelic.agent.android.instrumentation.okhttp3.OkHttp3Instrumentation
import com.ixletor.vstb7.http.Call
import com.ixletor.vstb7.http.HttpClient
import com.ixletor.vstb7.http.HttpLogLevel
import com.ixletor.vstb7.http.Request
import com.ixletor.vstb7.http.buildWith
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit
import kotlin.reflect.KClass
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

internal class OkHttpClientAdapter(private val okHttpClient: okhttp3.OkHttpClient) : HttpClient {

    /**
     * Values come from the wrapped OkHttp client in milliseconds; changing them means going
     * through newBuilder and build.
     */
    override val readTimeoutMillis: Int
        get() = okHttpClient.readTimeoutMillis
    override val callTimeoutMillis: Int
        get() = okHttpClient.callTimeoutMillis
    override val connectTimeoutMillis: Int
        get() = okHttpClient.connectTimeoutMillis
    override val writeTimeoutMillis: Int
        get() = okHttpClient.writeTimeoutMillis

    override fun <ReqBody : Any?, ResBody : Any?> callWith(
        requestSerializationType: Type,
        responseDeSerializationType: Type,
        build: (Request.Builder<ReqBody>.() -> Unit)
    ): Call<ReqBody, ResBody> {
        val requestBuilder = OkHttpRequestAdapter.RequestBuilder<ReqBody>(requestSerializationType)
        // The lambda runs on the builder before build, so everything it sets ends up in the
        // request the call is made from.
        build(requestBuilder)
        val request: OkHttpRequestAdapter<ReqBody> = requestBuilder.build()

        // For an OkHttpClient the call is created through New Relic's
        // OkHttp3Instrumentation.newCall; otherwise the client creates it directly.
        val okHttpCall = if (okHttpClient is OkHttpClient) OkHttp3Instrumentation.newCall(
            okHttpClient,
            request.internalRequest
        )
        else okHttpClient.newCall(request.internalRequest)
        return OkHttpCallAdapter<ReqBody, ResBody>(okHttpCall, request, responseDeSerializationType)
    }

    override fun <ReqBody : Any, ResBody : Any> callWith(
        requestSerializationClass: KClass<ReqBody>,
        responseDeSerializationClass: KClass<ResBody>,
        request: Request<ReqBody>
    ): Call<ReqBody, ResBody> {
        val requestBuilder =
            OkHttpRequestAdapter.RequestBuilder<ReqBody>(requestType = requestSerializationClass.java)
        // buildWith applies the given Request to a fresh builder keyed to the request class's Java
        // type.
        requestBuilder.buildWith(request)
        val okHttpRequest: OkHttpRequestAdapter<ReqBody> = requestBuilder.build()

        val okHttpCall = if (okHttpClient is OkHttpClient) OkHttp3Instrumentation.newCall(
            okHttpClient,
            okHttpRequest.internalRequest
        )
        else okHttpClient.newCall(okHttpRequest.internalRequest)
        // The KClass goes through the secondary OkHttpCallAdapter constructor, which uses its Java
        // class as the response type.
        return OkHttpCallAdapter<ReqBody, ResBody>(okHttpCall, okHttpRequest, responseDeSerializationClass)
    }

    @Deprecated(
        level = DeprecationLevel.WARNING,
        message = "Not for external Use. Please use http.callWith extension function",
        replaceWith = ReplaceWith("this.callWith<ReqBody,ResBody>(build)", "com.ixletor.vstb7.http.callWith")
    )
    override fun <ReqBody : Any, ResBody : Any> callWith(
        requestSerializationClass: KClass<ReqBody>,
        responseDeSerializationClass: KClass<ResBody>,
        build: (Request.Builder<ReqBody>.() -> Unit)
    ): Call<ReqBody, ResBody> {
        // Converts both classes to Java types and delegates to the Type-based overload, so both
        // paths build the call the same way.
        return this.callWith<ReqBody, ResBody>(
            requestSerializationType = requestSerializationClass.java,
            responseDeSerializationType = responseDeSerializationClass.java,
            build = build
        )
    }

    /**
     * The new builder starts from this client's settings, and its init replaces the client's
     * logging interceptor with a BASIC one.
     */
    override fun newBuilder(): HttpClient.Builder {
        return OkHttpClientBuilder(okHttpBuilder = okHttpClient.newBuilder())
    }

    /**
     * The default starts from an empty OkHttp builder; newBuilder passes one seeded from an
     * existing client.
     */
    class OkHttpClientBuilder(
        private val okHttpBuilder: okhttp3.OkHttpClient.Builder = okhttp3.OkHttpClient.Builder()
    ) : HttpClient.Builder {
        /**
         * Runs on every construction, including from newBuilder, so a rebuilt client logs at BASIC
         * unless setLogLevel is called again.
         */
        init {
            setLogLevel(HttpLogLevel.BASIC)
        }
        /**
         * Each setter forwards to the OkHttp builder and returns this for chaining.
         */
        override fun readTimeout(timeout: Long, unit: TimeUnit): OkHttpClientBuilder {
            okHttpBuilder.readTimeout(timeout, unit)
            return this
        }

        override fun writeTimeout(timeout: Long, unit: TimeUnit): OkHttpClientBuilder {
            okHttpBuilder.writeTimeout(timeout, unit)
            return this
        }

        override fun connectTimeout(timeout: Long, unit: TimeUnit): OkHttpClientBuilder {
            okHttpBuilder.connectTimeout(timeout, unit)
            return this
        }

        override fun callTimeout(timeout: Long, unit: TimeUnit): OkHttpClientBuilder {
            okHttpBuilder.callTimeout(timeout, unit)
            return this
        }

        override fun followRedirects(followRedirects: Boolean): OkHttpClientBuilder {
            okHttpBuilder.followRedirects(followRedirects)
            return this
        }

        /**
         * Each call replaces the logging interceptor in the chain, so the last level set, NONE
         * included, is the one used.
         */
        override fun setLogLevel(level: HttpLogLevel): HttpClient.Builder {
            // For example, init adds a BASIC interceptor; setLogLevel(BODY) then removes it and
            // appends a BODY one, leaving exactly one logging interceptor, placed after any other
            // application interceptors.
            okHttpBuilder.interceptors().removeAll { it is HttpLoggingInterceptor }
            val loggingInterceptor = HttpLoggingInterceptor()
            loggingInterceptor.level = level.toLoggingInterceptorLogLevel()
            okHttpBuilder.addInterceptor(loggingInterceptor)

           return this
        }

        /**
         * Every build creates a new OkHttpClient from the builder's current state and wraps it in
         * a new adapter.
         */
        override fun build(): HttpClient {
            return OkHttpClientAdapter(
                okHttpClient = okHttpBuilder.build()
            )
        }
    }
}

/**
 * Maps each level to the interceptor level of the same name; the when has no else branch, so a new
 * HttpLogLevel value needs a branch here before the code compiles.
 */
fun HttpLogLevel.toLoggingInterceptorLogLevel(): HttpLoggingInterceptor.Level =
    when (this) {
        HttpLogLevel.NONE -> HttpLoggingInterceptor.Level.NONE
        HttpLogLevel.BASIC -> HttpLoggingInterceptor.Level.BASIC
        HttpLogLevel.HEADERS -> HttpLoggingInterceptor.Level.HEADERS
        HttpLogLevel.BODY -> HttpLoggingInterceptor.Level.BODY

    }
