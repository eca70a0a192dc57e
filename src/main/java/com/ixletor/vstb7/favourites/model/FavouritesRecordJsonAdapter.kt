/*
 * Maps FavouritesRecord to and from a JSON object whose "itemId" key holds contentId and whose
 * "ut" key holds timestamp. Reading records in a bit mask which defaulted properties appeared.
 * When all of them did, it calls the ordinary constructor. Otherwise it calls the Kotlin
 * default-argument constructor found by reflection, so an absent "ut" yields the declared default
 * Long.MIN_VALUE. Writing always emits both keys.
 */
package com.ixletor.vstb7.favourites.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class FavouritesRecordJsonAdapter(moshi: Moshi) : JsonAdapter<FavouritesRecord>() {
    private val options: JsonReader.Options = JsonReader.Options.of("itemId", "ut")

    private val contentIdAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "contentId")

    private val timestampAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
            emptySet(), "timestamp")

    @Volatile
    private var constructorRef: Constructor<FavouritesRecord>? = null

    override fun fromJson(reader: JsonReader): FavouritesRecord {
        var contentId: String? = null
        var timestamp: Long? = 0L
        reader.beginObject()
        // All bits start set; bit 1 stands for timestamp, the second constructor parameter, and is
        // cleared only when "ut" is present.
        var mask = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    contentId = contentIdAdapter.fromJson(reader)
                    if (contentId == null) {
                        throw Util.unexpectedNull("contentId", "itemId", reader)
                    }

                }
                1 -> {
                    timestamp = timestampAdapter.fromJson(reader)
                    if (timestamp == null) {
                        throw Util.unexpectedNull("timestamp", "ut", reader)
                    }
                    mask = mask and 0xFFFFFFFD.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Example: {"itemId":"a","ut":5} clears bit 1, giving 0xFFFFFFFD, and builds
        // FavouritesRecord("a", 5) directly; {"itemId":"a"} keeps -1 and takes the reflective
        // path.
        return if (mask == 0xFFFFFFFD.toInt()) {
            if (contentId == null) {
                throw Util.missingProperty("contentId", "itemId", reader)
            }
            FavouritesRecord(
                contentId,
                timestamp!!
            )
        } else {
            @Suppress("UNCHECKED_CAST")
            var localConstructor = this.constructorRef
            if (localConstructor == null) {
                localConstructor = FavouritesRecord::class.java.getDeclaredConstructor(String::class.java, Long::class.javaPrimitiveType, Integer.TYPE, Util.DEFAULT_CONSTRUCTOR_MARKER)
                this.constructorRef = localConstructor
            }
            // With bit 1 still set, the constructor ignores the placeholder 0L timestamp and
            // substitutes Long.MIN_VALUE; contentId has no default, so it is still required here.
            localConstructor.newInstance(contentId ?: throw Util.missingProperty("contentId", "itemId", reader), timestamp, mask, null)
        }
    }

    override fun toJson(writer: JsonWriter, value: FavouritesRecord?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("itemId")
        contentIdAdapter.toJson(writer, value.contentId)
        writer.name("ut")
        timestampAdapter.toJson(writer, value.timestamp)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(FavouritesRecord)"
    }
}
