/*
 * Converts FavouritesRequest to and from a JSON object with one "itemId" string field. Reading
 * walks the object's names and decodes the matching value through a String adapter obtained from
 * Moshi. Any other name is skipped together with its value. Reading fails if itemId is null or
 * absent, and writing emits the same single field.
 */
package com.ixletor.vstb7.favourites.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class FavouritesRequestJsonAdapter(moshi: Moshi) : JsonAdapter<FavouritesRequest>() {
    private val options: JsonReader.Options = JsonReader.Options.of("itemId")

    private val itemIdAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "itemId")

    override fun fromJson(reader: JsonReader): FavouritesRequest {
        var itemId: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Index 0 is "itemId" from options; -1 means a name not in that list, whose value is
            // discarded so extra fields are tolerated.
            when (reader.selectName(options)) {
                0 -> {
                    itemId = itemIdAdapter.fromJson(reader)
                    if (itemId == null) {
                        throw Util.unexpectedNull("itemId", "itemId", reader)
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
        // A body such as {} leaves itemId null and ends here with a missing-property error.
        if (itemId == null) {
            throw Util.missingProperty("itemId", "itemId", reader)
        }
        return FavouritesRequest(itemId)
    }

    override fun toJson(writer: JsonWriter, value: FavouritesRequest?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("itemId")
        itemIdAdapter.toJson(writer, value.itemId)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(FavouritesRequest)"
    }
}
