package com.ixletor.vstb7.http.internal

import com.newrelic.agent.android.instrumentation.okhttp3.OkHttp3Instrumentation
import com.ixletor.vstb7.http.Request
import java.lang.reflect.Type
import java.net.URL
import kotlin.reflect.KClass
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Wraps a built okhttp3.Request. The url, method and headers are copied from it once, when the
 * adapter is created.
 */
internal class OkHttpRequestAdapter<RequestBody> private constructor(
    internal val internalRequest: okhttp3.Request,
    override val body: RequestBody
) : Request<RequestBody> {

    override val url: URL = internalRequest.url.toUrl()
    override val method: String = internalRequest.method
    override val headers: Map<String, String> = internalRequest.headers.toMap()

    class RequestBuilder<ReqBody> constructor(private val requestType: Type) :
        Request.Builder<ReqBody> {

        constructor(requestClass: KClass<ReqBody & Any>) : this(requestType = requestClass.java)

        private val requestBuilder = okhttp3.Request.Builder()
        // Starts with no scheme or host, so build() fails unless url() was called first.
        private var urlBuilder = HttpUrl.Builder()
        private var requestBody: ReqBody? = null

        override fun url(url: String): RequestBuilder<ReqBody> {
            // Replaces the whole URL builder. Path segments and query parameters added before this
            // call are lost, so call url() first.
            urlBuilder = url.toHttpUrl().newBuilder()
            return this
        }

        override fun pathSegment(path: String): RequestBuilder<ReqBody> = apply {
            // A '/' inside path splits it into several segments, so "a/b" adds two segments.
            urlBuilder.addPathSegments(path)
        }


        override fun queryParameters(params: Map<String, String>, alreadyEncoded: Boolean): RequestBuilder<ReqBody> {
            params.forEach { (name, value) -> addQueryParam(name, value, alreadyEncoded) }
            return this
        }

        // When alreadyEncoded is true, the name and value are added as they are. A null value adds
        // the name with no '=value'.
        override fun addQueryParam(name: String, value: String?, alreadyEncoded: Boolean): RequestBuilder<ReqBody> =
                apply { if (alreadyEncoded) urlBuilder.addEncodedQueryParameter(name, value) else urlBuilder.addQueryParameter(name, value) }

        override fun headers(headers: Map<String, String>): RequestBuilder<ReqBody> {
            headers.forEach { (name, value) -> header(name, value) }
            return this
        }

        // Replaces any earlier value for the same name, so duplicate names keep the last one.
        override fun header(name: String, value: String): RequestBuilder<ReqBody> =
                apply { requestBuilder.header(name, value) }

        override fun get(): RequestBuilder<ReqBody> = apply { requestBuilder.get() }

        override fun head(): RequestBuilder<ReqBody> = apply { requestBuilder.head() }

        // The most recent of get, head, post, put or delete sets the method and body.
        override fun post(body: ReqBody): RequestBuilder<ReqBody> {
            requestBody = body
            requestBuilder.post(convertToOkHttpRequestBody(body = body, type = requestType))
            return this
        }

        override fun put(body: ReqBody): RequestBuilder<ReqBody> = apply {
            this.requestBody = body
            requestBuilder.put(convertToOkHttpRequestBody(body, requestType))
        }

        override fun delete(body: ReqBody?): RequestBuilder<ReqBody> = apply {
            requestBody = body
            val okHttpRequestBody =
                    body?.let { convertToOkHttpRequestBody(body = it, type = requestType) }
            // A null body sends a DELETE with no request body.
            requestBuilder.delete(okHttpRequestBody)
        }

        override fun build(): OkHttpRequestAdapter<ReqBody> {
            requestBuilder.url(urlBuilder.build())
            // Body stays null after get() or head().
            return OkHttpRequestAdapter(
                    internalRequest = OkHttp3Instrumentation.build(requestBuilder),
                    body = requestBody as ReqBody
            )
        }

    }
}
