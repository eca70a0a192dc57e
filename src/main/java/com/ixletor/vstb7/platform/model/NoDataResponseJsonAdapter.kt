/*
 * Reads and writes NoDataResponse as a JSON object whose only known property is header, handled by
 * the ResponseHeader adapter from the supplied Moshi. fromJson skips other names and rejects a
 * JSON null header at once. It throws after the object closes if header never appeared. toJson
 * writes only the header and refuses a null response.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class NoDataResponseJsonAdapter(moshi: Moshi) : JsonAdapter<NoDataResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("header")
    private val responseHeaderAdapter: JsonAdapter<ResponseHeader> =
        moshi.adapter(ResponseHeader::class.java, emptySet(), "header")

    override fun fromJson(reader: JsonReader): NoDataResponse {
        var header: ResponseHeader? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName gives 0 for header and -1 for any other name.
            when (reader.selectName(options)) {
                0 -> header = responseHeaderAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "header", "header", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The check comes after endObject, so header may appear anywhere among the object's
        // properties.
        return NoDataResponse(
            header = header ?: throw Util.missingProperty("header", "header", reader)
        )
    }
    override fun toJson(writer: JsonWriter, value_: NoDataResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("header")
        responseHeaderAdapter.toJson(writer, value_.header)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(NoDataResponse)"
}
