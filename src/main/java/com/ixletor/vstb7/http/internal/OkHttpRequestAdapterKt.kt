@file:JvmName("OkHttpRequestAdapterKt")

package com.ixletor.vstb7.http.internal

import com.ixletor.vstb7.http.FormRequestBody
import com.squareup.moshi.JsonAdapter
import java.io.IOException
import java.lang.reflect.Type
import kotlin.text.Charsets
import okhttp3.FormBody
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink
import okio.BufferedSource

/**
 *
 * Convert/ serialize the objects to [okhttp3.RequestBody]
 * also takes care of cases like [String]/ [ByteArray]/ [BufferedSource]/ [FormRequestBody]/
 * any other JSON deserializable object which use moshi to get serialized
 *
 */
internal fun <T> convertToOkHttpRequestBody(body: T, type: Type): okhttp3.RequestBody =
        when {
            // Checked in this order so the plain types skip Moshi. The fallback uses the declared
            // type, not the runtime class.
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
    // The charset comes from contentType. If contentType has no charset, UTF-8 is used and ";
    // charset=utf-8" is appended, e.g. "text/plain" becomes "text/plain; charset=utf-8". A null
    // contentType stays null.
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
    // The range is checked when the body is built, not when it is written.
    Util.checkOffsetAndCount(bytes.size.toLong(), offset.toLong(), byteCount.toLong())
    return object : RequestBody() {

        override fun contentType(): MediaType? {
            return contentType
        }

        override fun contentLength(): Long {
            return byteCount.toLong()
        }

        override fun writeTo(sink: BufferedSink) {
            // The array is not copied here, so changes made to it before sending change what is
            // sent.
            sink.write(bytes, offset, byteCount)
        }
    }
}

private fun toOkHttpRequestBody(
    source: BufferedSource,
    contentType: MediaType? = null,
    byteCount: Long = -1
): RequestBody {
    // contentLength is not overridden, so the length is reported as unknown (-1). Writing drains
    // the source, so a second write sends nothing.
    return object : RequestBody() {

        override fun contentType(): MediaType? {
            return contentType
        }

        @Throws(IOException::class)
        override fun writeTo(sink: BufferedSink) {
            // A negative byteCount sends the whole source.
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
    // JSON is produced on every write, straight into the sink, so the length is unknown and
    // changes to value before sending are included.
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
            // The encoded flag is per field, so encoded and plain fields can be mixed.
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
