/*
 * Wraps an okhttp3.Response and decodes its body into ResponseBodyType during construction,
 * following responseType. A ResponseBody target gets the unread rawResponse view. Unit, String and
 * ByteArray targets are read directly, and any other type is parsed as JSON by Moshi. Read and
 * parse failures leave the constructor as ResponseDeserializationException.
 */
package com.ixletor.vstb7.http.internal

import com.ixletor.vstb7.http.Response
import com.ixletor.vstb7.http.ResponseBody
import com.ixletor.vstb7.http.ResponseDeserializationException
import com.ixletor.vstb7.internal.FoundationInternals
import com.squareup.moshi.JsonDataException
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.lang.reflect.Type
import kotlin.reflect.KClass
import okio.BufferedSource

internal class OkHttpResponseAdapter<ResponseBodyType> constructor(
    private val internalResponse: okhttp3.Response,
    responseType: Type
) : Response<ResponseBodyType> {

    constructor(
        internalResponse: okhttp3.Response,
        responseClass: KClass<ResponseBodyType & Any>
    ) : this(
            internalResponse = internalResponse,
            responseType = responseClass.java
    )

    /**
     * This must stay declared above body, because initializers run in source order and a
     * ResponseBody target returns this object.
     */
    override val rawResponse: ResponseBody = object : ResponseBody() {
        // Calls bytes(), which consumes the one-shot OkHttp body.
        override fun toString(): String {
            return "{" +
                        "contentType= ${contentType()}," +
                        "contentLength= ${contentLength()}" +
                        "body= ${bytes().toString(Charsets.UTF_8)}," +
                    "}"
        }

        // Gives the string "null" when there is no body or no media type.
        override fun contentType(): String {
            return internalResponse.body?.contentType().toString()
        }

        override fun contentLength(): Long {
            return internalResponse.body?.contentLength() ?: -1
        }

        override fun byteStream(): InputStream {
            return internalResponse.body?.byteStream() ?: ByteArrayInputStream(ByteArray(0))
        }

        override fun bytes(): ByteArray {
            return internalResponse.body?.bytes() ?: ByteArray(0)
        }
    }

    /**
     * IOException, which includes Moshi's JsonEncodingException for malformed JSON, is wrapped
     * here. The IllegalArgumentException for Nothing passes through unwrapped.
     */
    override val body: ResponseBodyType = try {
        convertFromOkHttpResponseBody(type = responseType, body = internalResponse.body)
    } catch (e: IOException) {
        throw ResponseDeserializationException("error in reading response", e)
    } catch (e: ResponseDeserializationException) {
        throw e
    }

    override val isSuccessful: Boolean
        get() = internalResponse.isSuccessful

    override val code: Int
        get() = internalResponse.code

    override val message: String
        get() = internalResponse.message

    override val headers: Map<String, String>
        get() = internalResponse.headers.toMap()

    private fun <T> convertFromOkHttpResponseBody(type: Type, body: okhttp3.ResponseBody?): T {
        require(type != Nothing::class.java) { "Nothing is not a valid serializable Type" }
        // use closes the body once conversion ends, so the raw body, which the caller reads later,
        // is returned before it. A missing body throws ResponseDeserializationException.
        if (type == ResponseBody::class.java && body != null) return rawResponse as T
        return body?.use {
            when (type) {
                Unit::class.java -> Unit
                String::class.java -> body.string()
                ByteArray::class.java -> body.bytes()
                else -> convertFromJSONSource<Any>(type = type, source = body.source())
            }
        } as T? ?: throw ResponseDeserializationException("Response Body is null")
    }

    /**
     * A JsonDataException means well-formed JSON that doesn't fit the type, such as an array where
     * an object is expected. An IOException is rethrown for the body initializer to wrap.
     */
    private fun <T> convertFromJSONSource(type: Type, source: BufferedSource): T {
        return try {
            FoundationInternals.logger.trace { "type = $type" }
            moshiFromJson(type = type, source = source)
        } catch (io: IOException) {
            FoundationInternals.logger.error{"IOException: ${io.message}"}
            throw io
        } catch (exc: JsonDataException) {
            FoundationInternals.logger.error{"JSONDataException: ${exc.message}"}
            throw ResponseDeserializationException("de-serialization failed", exc)
        }
    }

    /**
     * A JSON literal null becomes an exception, so this never returns null.
     */
    private fun <T> moshiFromJson(type: Type, source: BufferedSource): T = Util.getMoshi().adapter<T>(type).fromJson(source)
            ?: throw ResponseDeserializationException("Failed to un-marshal from JSON Source")
}
