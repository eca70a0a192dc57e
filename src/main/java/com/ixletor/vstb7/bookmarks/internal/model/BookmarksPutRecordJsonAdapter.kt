/*
 * Converts BookmarksPutRecord to and from JSON with Moshi, mapping contentId to the itemId key.
 * fromJson matches each key against options and records in a bit mask which defaulted parameters
 * arrived. It then either calls the constructor directly or, if any are missing, reflectively
 * calls the defaults constructor and caches it in cachedConstructor. toJson always writes all four
 * keys, including null season and episode ids.
 */
package com.ixletor.vstb7.bookmarks.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class BookmarksPutRecordJsonAdapter(
    moshi: Moshi
) : JsonAdapter<BookmarksPutRecord>() {
  /**
   * The index order drives the when branches in fromJson: 0 itemId, 1 offset, 2 seasonId, 3
   * episodeId.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("itemId", "offset", "seasonId",
  "episodeId")

  private val contentIdAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
  "contentId")

  private val offsetAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
  emptySet(), "offset")

  /**
   * Shared by seasonId and episodeId; unlike contentIdAdapter, its result may be null, so a JSON
   * null is accepted for both.
   */
  private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
  "seasonId")

  /**
   * Volatile so a constructor stored by one thread is seen by others; concurrent first calls may
   * each look it up.
   */
  @Volatile
  private var cachedConstructor: Constructor<BookmarksPutRecord>? = null

  public override fun fromJson(reader: JsonReader): BookmarksPutRecord {
    var contentId: String? = null
    // Placeholder only: when offset is absent its mask bit stays set, and the defaults constructor
    // substitutes -1.
    var offset: Long = 0L
    var seasonId: String? = null
    var episodeId: String? = null
    // Bits 1 to 3 mark offset, seasonId and episodeId as still missing; reading a field clears its
    // bit, while bit 0 for the required contentId is never touched.
    var mask1: Int = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A JSON null throws here, while an absent itemId throws missingProperty only after the
          // object ends.
          contentId = contentIdAdapter.fromJson(reader) ?: throw Util.unexpectedNull("contentId",
          "itemId", reader)
        }
        1 -> {
          offset = offsetAdapter.fromJson(reader) ?: throw Util.unexpectedNull("offset", "offset",
          reader)
          mask1 = mask1 and 0xfffffffd.toInt()
        }
        2 -> {
          seasonId = stringAdapter.fromJson(reader)
          mask1 = mask1 and 0xfffffffb.toInt()
        }
        3 -> {
          episodeId = stringAdapter.fromJson(reader)
          mask1 = mask1 and 0xfffffff7.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffff1 means bits 1-3 are all cleared. Example: input with only itemId and offset leaves
    // 0xfffffffd, so the reflective path fills seasonId and episodeId with null.
    if (mask1 == 0xfffffff1.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return BookmarksPutRecord(
          contentId = contentId ?: throw Util.missingProperty("contentId", "itemId", reader),
          offset = offset,
          seasonId = seasonId,
          episodeId = episodeId
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<BookmarksPutRecord> =
          this.cachedConstructor ?: BookmarksPutRecord::class.java.getDeclaredConstructor(
          String::class.java, Long::class.javaPrimitiveType, String::class.java,
          String::class.java, Integer.TYPE, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.cachedConstructor = it }
      // The mask tells the constructor which defaults to apply, and the trailing null fills the
      // marker parameter.
      return localConstructor.newInstance(
          contentId ?: throw Util.missingProperty("contentId", "itemId", reader),
          offset,
          seasonId,
          episodeId,
          mask1,
          null
      )
    }
  }

  public override fun toJson(writer: JsonWriter, value: BookmarksPutRecord?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("itemId")
    contentIdAdapter.toJson(writer, value.contentId)
    writer.name("offset")
    offsetAdapter.toJson(writer, value.offset)
    writer.name("seasonId")
    stringAdapter.toJson(writer, value.seasonId)
    writer.name("episodeId")
    stringAdapter.toJson(writer, value.episodeId)
    writer.endObject()
  }

  public override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("BookmarksPutRecord").append(')') }
}
