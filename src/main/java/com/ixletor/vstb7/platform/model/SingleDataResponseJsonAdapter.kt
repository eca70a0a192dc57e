/*
 * Generic Moshi adapter for SingleDataResponse, built with the concrete type argument for Data so
 * the payload is parsed by the adapter Moshi resolves for that type. fromJson requires a header
 * but accepts a missing or null data value, and passes null through an unchecked cast to Data.
 * toJson writes the header and then the data.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Type

@Suppress("unused")
public class SingleDataResponseJsonAdapter<Data>(
    moshi: Moshi,
    types: Array<Type>
) : JsonAdapter<SingleDataResponse<Data>>() {
    /**
     * types carries one entry per type parameter of SingleDataResponse; anything other than
     * exactly one would leave types[0] ambiguous or missing.
     */
    init {
        require(types.size == 1) {
            "TypeVariable mismatch: Expecting 1 type for generic type variables [Data], but " +
                    "received ${types.size}"
        }
    }

    private val options: JsonReader.Options = JsonReader.Options.of("header", "data")

    private val responseHeaderAdapter: JsonAdapter<ResponseHeader> =
        moshi.adapter(ResponseHeader::class.java, emptySet(), "header")

    /**
     * Delegates the payload to whatever adapter Moshi returns for types[0], such as the T passed
     * to singleValueResponseType.
     */
    @Suppress("unchecked")
    private val nullableDataNullableAnyAdapter: JsonAdapter<Data> =
            moshi.adapter(types[0], emptySet(), "data")

    public override fun toString(): String = buildString(40) {
        append("GeneratedJsonAdapter(").append("SingleDataResponse").append(')') }

    @Suppress("UNCHECKED_CAST")
    public override fun fromJson(reader: JsonReader): SingleDataResponse<Data> {
        var header: ResponseHeader? = null
        var data: Data? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> header =
                        responseHeaderAdapter.fromJson(reader) ?: throw
                                Util.unexpectedNull("header",
                        "header", reader)
                // Unlike header, data gets no null check: an explicit JSON null leaves data null,
                // and a repeated key keeps the last value.
                1 -> data = nullableDataNullableAnyAdapter.fromJson(reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return SingleDataResponse(
            header = header ?: throw Util.missingProperty("header", "header", reader),
            data = data as Data
        )
    }

    public override fun toJson(writer: JsonWriter, value_: SingleDataResponse<Data>?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("header")
        responseHeaderAdapter.toJson(writer, value_.header)
        writer.name("data")
        nullableDataNullableAnyAdapter.toJson(writer, value_.data)
        writer.endObject()
    }
}
