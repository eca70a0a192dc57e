/*
 * Converts bookmark records between JSON objects and BookmarksRecord instances with Moshi.
 * fromJson reads the keys itemId, offset, ut, seasonId and episodeId into locals, and toJson
 * writes the same five keys back in that fixed order. While reading, a bit mask records which of
 * the four defaulted constructor parameters were seen. If all four were seen, the normal
 * constructor is called; otherwise a Kotlin defaults constructor is found by reflection and kept
 * in a volatile field for reuse. itemId is the only key that must be present and non-null.
 */
package com.ixletor.vstb7.bookmarks.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * [JsonAdapter] for [BookmarksRecord]
 *
 */
class BookmarksRecordJsonAdapter(moshi: Moshi) : JsonAdapter<BookmarksRecord>() {
    /**
     * Key order matters because selectName returns the index of the matched key: 0 is itemId and 4
     * is episodeId, matching the when branches below, and an unknown key gives -1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("itemId", "offset", "ut", "seasonId", "episodeId")

    /**
     * Reads and writes the JSON key itemId, which maps to the contentId property.
     */
    private val contentIdAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "contentId")

    /**
     * Shared by offset and ut; fromJson turns a JSON null from it into an unexpectedNull error.
     */
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType, emptySet(), "offset")

    /**
     * Shared by seasonId and episodeId, where a JSON null is kept as a null value.
     */
    private val nullableStringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "seasonId")

    @Volatile
    private var cachedConstructor: Constructor<BookmarksRecord>? = null

    override fun fromJson(reader: JsonReader): BookmarksRecord {
        reader.beginObject()
        var contentId: String? = null
        // These 0L placeholders reach the defaults constructor only while their bit in mask is
        // still set, and in that case the declared default replaces them.
        var offset: Long? = 0L
        var timestamp: Long? = 0L
        var seasonId: String? = null
        var episodeId: String? = null
        // Starts with every bit set. The branches clear bit 1 (offset), bit 2 (ut), bit 3
        // (seasonId) and bit 4 (episodeId); bit 0, for contentId, which has no default, is never
        // cleared.
        var mask = -1

        while (reader.hasNext()) {
            // A repeated key runs its branch again, so the last value wins.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are consumed together with their value so the reader stays
                    // aligned on the next name.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    contentId = contentIdAdapter.fromJson(reader)
                    if (contentId == null) {
                        throw Util.unexpectedNull("contentId", "itemId", reader)
                    }
                }
                1 -> {
                    offset = longAdapter.fromJson(reader)
                    if (offset == null) {
                        throw Util.unexpectedNull("offset", "offset", reader)
                    }
                    // ANDing with -3 clears only bit 1 (value 2), so -1 becomes -3.
                    mask = mask and -3
                }
                2 -> {
                    timestamp = longAdapter.fromJson(reader)
                    if (timestamp == null) {
                        throw Util.unexpectedNull("timestamp", "ut", reader)
                    }
                    mask = mask and -5
                }
                3 -> {
                    seasonId = nullableStringAdapter.fromJson(reader)
                    // A JSON null still clears the bit, so an explicit null replaces the default
                    // while an absent key keeps it.
                    mask = mask and -9
                }
                4 -> {
                    episodeId = nullableStringAdapter.fromJson(reader)
                    mask = mask and -17
                }
            }
        }
        reader.endObject()
        // -31 is -1 with bits 1 to 4 cleared, meaning all four defaulted keys were seen; an object
        // with only itemId and offset leaves mask at -3 and takes the reflective branch instead.
        if (mask == -31) {
            // All parameters with defaults are non-null, we can call the
            // constructor directly.
            @Suppress("UNCHECKED_CAST")
            if (contentId == null) {
                // Checked after endObject because an absent itemId never enters its branch; the !!
                // on offset and timestamp below hold because their branches reject null.
                throw Util.missingProperty("contentId", "itemId", reader)
            }
            return BookmarksRecord(
                contentId = contentId,
                offset = offset!!,
                timestamp = timestamp!!,
                seasonId = seasonId,
                episodeId = episodeId
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor.  We capture
            // this in a cached value to avoid the potentially costly lookup for
            // the constructor.
            @Suppress("UNCHECKED_CAST")
            val localConstructor = this.cachedConstructor
                ?: BookmarksRecord::class.java.getDeclaredConstructor(
                    String::class.java, Long::class.javaPrimitiveType, Long::class.javaPrimitiveType,
                    String::class.java, String::class.java, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                )
                    .also { this.cachedConstructor = it }
            if (contentId == null) {
                throw Util.missingProperty("contentId", "itemId", reader)
            }
            // The bits still set in mask tell the constructor which parameters to replace with
            // their defaults, and the trailing null fills the marker parameter at the end of its
            // signature.
            return localConstructor.newInstance(
                contentId,
                offset,
                timestamp,
                seasonId,
                episodeId,
                mask,
                null
            )
        }
    }

    override fun toString(): String = StringBuilder(37).append("GeneratedJsonAdapter(").append("BookmarksRecord")
        .append(')').toString()

    /**
     * Always writes all five keys; null seasonId or episodeId values go through the nullable
     * adapter, and whether they appear in the output depends on the writer's null handling.
     */
    override fun toJson(writer: JsonWriter, value_: BookmarksRecord?) {
        if (value_ == null) {
            // A top-level null is refused here; an adapter wrapped with nullSafe() writes null
            // instead.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("itemId")
        contentIdAdapter.toJson(writer, value_.contentId)
        writer.name("offset")
        longAdapter.toJson(writer, value_.offset)
        writer.name("ut")
        longAdapter.toJson(writer, value_.timestamp)
        writer.name("seasonId")
        nullableStringAdapter.toJson(writer, value_.seasonId)
        writer.name("episodeId")
        nullableStringAdapter.toJson(writer, value_.episodeId)
        writer.endObject()
    }
}
