/*
 * Reads and writes MultiDataResponse for one element type, given as the single entry of types and
 * used to build the list adapter. fromJson collects header and data and records in a bit mask
 * whether data appeared. If it did, the constructor is called directly. If not, the defaults
 * constructor is called so the empty-list default applies; that constructor is found once by
 * reflection and cached. toJson writes both properties in a fixed order.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.lang.reflect.Type

class MultiDataResponseJsonAdapter<Data>(moshi: Moshi, types: Array<Type>) :
    JsonAdapter<MultiDataResponse<Data>>() {

    /**
     * Moshi passes the requested type's type arguments here; only the one for Data is expected.
     */
    init {
        require(types.size == 1) { "TypeVariable mismatch: Expecting 1 type for generic type variables [Data], but received ${types.size }" }
    }

    private val options: JsonReader.Options = JsonReader.Options.of("header", "data")
    private val responseHeaderAdapter: JsonAdapter<ResponseHeader> =
        moshi.adapter(ResponseHeader::class.java, emptySet(),
            "header")
    /**
     * The element type comes from types[0], so each list entry is decoded as that type, and
     * entries may be JSON null.
     */
    private val listOfDataNullableAnyAdapter: JsonAdapter<List<Data?>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, types[0]),
            emptySet(), "data")

    /**
     * It is volatile so a constructor cached by one thread is visible to others. A race only
     * repeats the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<MultiDataResponse<Data>>? = null

    override fun fromJson(reader: JsonReader): MultiDataResponse<Data>? {
        var header: ResponseHeader? = null
        var data: List<Data?>? = null
        // All bits set means every defaultable parameter uses its default. Clearing bit 1 marks
        // data as supplied.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> header = responseHeaderAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "header", "header", reader)
                1 -> {
                    data = listOfDataNullableAnyAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "data_", "data", reader)
                    // Marks "data" as present so its default value is not used.
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // -1 with bit 1 cleared equals -3 (0xfffffffd), meaning data was read and no default is
        // needed.
        if (mask0 == -3) {
            @Suppress("UNCHECKED_CAST")
            return MultiDataResponse<Data>(
                header = header ?: throw Util.missingProperty("header", "header", reader),
                data = data as List<Data>
            )
        } else {
            // When data is absent, mask0 stays -1 and is passed with the marker, so this
            // constructor substitutes the empty list for data.
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<MultiDataResponse<Data>> = this.constructorRef ?:
                    (MultiDataResponse::class.java.getDeclaredConstructor(ResponseHeader::class.java,
                        List::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                            as Constructor<MultiDataResponse<Data>>).also { this.constructorRef = it }
            return localConstructor.newInstance(
                header ?: throw Util.missingProperty("header", "header", reader),
                data,
                mask0,
                null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: MultiDataResponse<Data>?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("header")
        responseHeaderAdapter.toJson(writer, value_.header)
        writer.name("data")
        listOfDataNullableAnyAdapter.toJson(writer, value_.data)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(MultiDataResponse)"
}
