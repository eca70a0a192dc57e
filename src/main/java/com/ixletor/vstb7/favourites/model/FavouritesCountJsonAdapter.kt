/*
 * Reads and writes FavouritesCount as a JSON object holding one integer field, "count". Parsing
 * passes the value to Moshi's primitive int adapter and ignores unknown names. It rejects a null
 * or missing count, so a returned result always carries a number. Serialising writes just that one
 * field.
 */
package com.ixletor.vstb7.favourites.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class FavouritesCountJsonAdapter(moshi: Moshi) : JsonAdapter<FavouritesCount>() {
    private val options: JsonReader.Options = JsonReader.Options.of("count")

    private val countAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
            emptySet(), "count")

    override fun fromJson(reader: JsonReader): FavouritesCount {
        var count: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    count = countAdapter.fromJson(reader)
                    if (count == null) {
                        throw Util.unexpectedNull("count", "count", reader)
                    }
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // This check runs after endObject, so the whole object is consumed first; {"other":1}
        // reaches here with count null and fails.
        if (count == null) {
            throw Util.missingProperty("count", "count", reader)
        }
        return FavouritesCount(count)
    }

    override fun toJson(writer: JsonWriter, value: FavouritesCount?) {
        if (value == null) {
            // Writing a null FavouritesCount is refused; callers that want JSON null must wrap
            // this adapter with nullSafe().
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("count")
        countAdapter.toJson(writer, value.count)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(FavouritesCount)"
    }
}
