/*
 * Maps the library's Request interface onto OkHttp. RequestBuilder collects the URL in an
 * HttpUrl.Builder and the method, headers and converted body in an okhttp3.Request.Builder.
 * build() joins them into an okhttp3.Request, which is wrapped together with the caller's typed
 * body. convertToOkHttpRequestBody picks a raw, form or Moshi JSON encoding from the body's
 * runtime class, and uses requestType only for JSON. Call url() before pathSegment and the query
 * methods, because it replaces the URL builder.
 */
package com.ixletor.vstb7.http.internal

import com.newrelic.agent.android.instrumentation.okhttp3.OkHttp3Instrumentation
import com.ixletor.vstb7.http.FormRequestBody
import com.ixletor.vstb7.http.Request
import com.squareup.moshi.JsonAdapter
import java.io.IOException
import java.lang.reflect.Type
import java.net.URL
import kotlin.reflect.KClass
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink
import okio.BufferedSource

/**
 * Keeps the okhttp3.Request that gets sent and also the original body object, so callers can read
 * the typed body without decoding bytes.
 */
internal class OkHttpRequestAdapter<RequestBody> private constructor(
    internal val internalRequest: okhttp3.Request,
    override val body: RequestBody
) : Request<RequestBody> {

    override val url: URL = internalRequest.url.toUrl()
    override val method: String = internalRequest.method
    /**
     * Copied once at construction; a repeated header name collapses to its last value.
     */
    override val headers: Map<String, String> = internalRequest.headers.toMap()

    /**
     * requestType is the Type given to Moshi for JSON bodies; the Type constructor keeps generic
     * arguments that a KClass cannot carry.
     */
    class RequestBuilder<ReqBody> constructor(private val requestType: Type) :
        Request.Builder<ReqBody> {

        constructor(requestClass: KClass<ReqBody & Any>) : this(requestType = requestClass.java)

        private val requestBuilder = okhttp3.Request.Builder()
        private var urlBuilder = HttpUrl.Builder()
        private var requestBody: ReqBody? = null

        // Any path segments or query parameters added earlier are dropped; an unparseable URL
        // makes toHttpUrl throw IllegalArgumentException.
        override fun url(url: String): RequestBuilder<ReqBody> {
            urlBuilder = url.toHttpUrl().newBuilder()
            return this
        }

        // addPathSegments splits on '/', so "v1/users" appends two segments.
        override fun pathSegment(path: String): RequestBuilder<ReqBody> = apply {
            urlBuilder.addPathSegments(path)
        }


        override fun queryParameters(params: Map<String, String>, alreadyEncoded: Boolean): RequestBuilder<ReqBody> {
            params.forEach { (name, value) -> addQueryParam(name, value, alreadyEncoded) }
            return this
        }

        // When alreadyEncoded is false, OkHttp percent-encodes the name and value. A null value
        // adds the bare name with no '='.
        override fun addQueryParam(name: String, value: String?, alreadyEncoded: Boolean): RequestBuilder<ReqBody> =
                apply { if (alreadyEncoded) urlBuilder.addEncodedQueryParameter(name, value) else urlBuilder.addQueryParameter(name, value) }

        override fun headers(headers: Map<String, String>): RequestBuilder<ReqBody> {
            headers.forEach { (name, value) -> header(name, value) }
            return this
        }

        // Replaces any earlier value for this name, so later calls win.
        override fun header(name: String, value: String): RequestBuilder<ReqBody> =
                apply { requestBuilder.header(name, value) }

        override fun get(): RequestBuilder<ReqBody> = apply { requestBuilder.get() }

        override fun head(): RequestBuilder<ReqBody> = apply { requestBuilder.head() }

        // The typed body is kept for the adapter and the converted body goes to OkHttp; the last
        // method call sets the HTTP method.
        override fun post(body: ReqBody): RequestBuilder<ReqBody> {
            requestBody = body
            requestBuilder.post(convertToOkHttpRequestBody(body = body, type = requestType))
            return this
        }

        override fun put(body: ReqBody): RequestBuilder<ReqBody> = apply {
            this.requestBody = body
            requestBuilder.put(convertToOkHttpRequestBody(body, requestType))
        }

        // A null body sends DELETE with no request body.
        override fun delete(body: ReqBody?): RequestBuilder<ReqBody> = apply {
            requestBody = body
            val okHttpRequestBody =
                    body?.let { convertToOkHttpRequestBody(body = it, type = requestType) }
            requestBuilder.delete(okHttpRequestBody)
        }

        // The URL is applied only here. If neither url() was called, the builder has no scheme or
        // host and build() throws. After only get() or head(), requestBody is still null and
        // passes through the unchecked generic cast.
        override fun build(): OkHttpRequestAdapter<ReqBody> {
            requestBuilder.url(urlBuilder.build())
            return OkHttpRequestAdapter(
                    internalRequest = OkHttp3Instrumentation.build(requestBuilder),
                    body = requestBody as ReqBody
            )
        }

    }
}

/**
 *
 * Convert/ serialize the objects to [okhttp3.RequestBody]
 * also takes care of cases like [String]/ [ByteArray]/ [BufferedSource]/ [FormRequestBody]/
 * any other JSON deserializable object which use moshi to get serialized
 *
 */
internal fun <T> convertToOkHttpRequestBody(body: T, type: Type): okhttp3.RequestBody =
        when {
            // The Unit, String, ByteArray and BufferedSource branches send no content type and
            // leave it to headers. Anything else is serialized by Moshi as application/json.
            body is Unit -> toEmptyOkHttpRequestBody()
            body is String -> toOkHttpRequestBody(body)
            body is ByteArray -> toOkHttpRequestBody(body)
            body is BufferedSource -> toOkHttpRequestBody(body)
            body is FormRequestBody -> toOkHttpFormRequestBody(body)
            else -> toOkHttpRequestBody<T>(
                    adapter = Util.getMoshi().adapter(type),
                    value = body
            )
        }

//region : Helpers to convert java.lang.X objects to okhttp3.* objects.

private fun toEmptyOkHttpRequestBody(contentType: MediaType? = null): okhttp3.RequestBody {
    return object : RequestBody() {
        override fun contentType() = contentType

        override fun contentLength() = 0L

        override fun writeTo(sink: BufferedSink) {
            // no op
        }
    }
}

private fun toOkHttpRequestBody(str: String, contentType: MediaType? = null): RequestBody {
    var finalContentType = contentType
    // The charset comes from contentType when it names one. Otherwise UTF-8 is used, and the also
    // block, which runs only in that fallback, turns a non-null text/plain into text/plain;
    // charset=utf-8.
    val bytes = str.toByteArray(charset = contentType?.charset() ?: Charsets.UTF_8.also {
        finalContentType = contentType?.run { "$this; charset=utf-8".toMediaTypeOrNull() }
    })
    return toOkHttpRequestBody(bytes = bytes, offset = 0, byteCount = bytes.size, contentType = finalContentType)
}

private fun toOkHttpRequestBody(
    bytes: ByteArray,
    contentType: MediaType? = null,
    offset: Int = 0,
    byteCount: Int = bytes.size
): RequestBody {
    // The range goes to Util.checkOffsetAndCount when the body is created, not when OkHttp writes
    // it.
    Util.checkOffsetAndCount(bytes.size.toLong(), offset.toLong(), byteCount.toLong())
    return object : RequestBody() {

        override fun contentType(): MediaType? {
            return contentType
        }

        override fun contentLength(): Long {
            return byteCount.toLong()
        }

        override fun writeTo(sink: BufferedSink) {
            sink.write(bytes, offset, byteCount)
        }
    }
}

private fun toOkHttpRequestBody(
    source: BufferedSource,
    contentType: MediaType? = null,
    byteCount: Long = -1
): RequestBody {
    // contentLength is not overridden, so OkHttp's default of -1 reports an unknown length.
    return object : RequestBody() {

        override fun contentType(): MediaType? {
            return contentType
        }

        @Throws(IOException::class)
        override fun writeTo(sink: BufferedSink) {
            // readByteString consumes the source, so a second writeTo finds it drained. A
            // non-negative byteCount reads exactly that many bytes and throws EOFException if the
            // source ends first.
            if (byteCount < 0) {
                sink.write(source.readByteString())
            } else {
                sink.write(source.readByteString(byteCount))
            }
        }
    }
}

private fun <T> toOkHttpRequestBody(
    adapter: JsonAdapter<T>,
    contentType: MediaType? = "application/json".toMediaTypeOrNull(),
    value: T
): RequestBody {
    // Moshi streams straight into the sink only when writeTo runs, so the length stays unknown.
    return object : okhttp3.RequestBody() {
        override fun contentType(): MediaType? {
            return contentType
        }

        @Throws(IOException::class)
        override fun writeTo(sink: BufferedSink) {
            adapter.toJson(sink, value)
        }
    }
}

private fun toOkHttpFormRequestBody(formRequestBody: FormRequestBody): RequestBody {

    val builder = FormBody.Builder().apply {

        // An empty form throws IllegalArgumentException.
        require(formRequestBody.count > 0)

        repeat(formRequestBody.count) {
            val (name, value) = formRequestBody.formFieldEntryAt(it)
            // Encoded fields are added verbatim; the rest are percent-encoded by add.
            if (formRequestBody.isFormFieldEncoded(it))
                addEncoded(
                        name = name,
                        value = value
                )
            else
                add(
                        name = name,
                        value = value
                )
        }
    }

    return builder.build()
}

//endregion
