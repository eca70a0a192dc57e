/*
 * Reads and writes BookmarksCount as a JSON object with a single count key, skipping unknown keys.
 * When count is missing, fromJson uses the reflective defaults constructor so the data class
 * default applies, and caches that constructor after the first lookup. A JSON null count throws
 * instead.
 */
package com.ixletor.vstb7.bookmarks.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class BookmarksCountJsonAdapter(
    moshi: Moshi
) : JsonAdapter<BookmarksCount>() {
  private val options: JsonReader.Options = JsonReader.Options.of("count")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
  emptySet(), "count")

  @Volatile
  private var cachedConstructor: Constructor<BookmarksCount>? = null

  public override fun fromJson(reader: JsonReader): BookmarksCount {
    // Ignored by the defaults constructor while bit 0 of mask1 stays set.
    var count: Int = 0
    var mask1: Int = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          count = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("count", "count",
          reader)
          mask1 = mask1 and 0xfffffffe.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffffe means count was read. Example: {} leaves mask1 at -1, so the reflective call
    // yields count 0.
    if (mask1 == 0xfffffffe.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return BookmarksCount(
          count = count
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<BookmarksCount> = this.cachedConstructor ?:
          BookmarksCount::class.java.getDeclaredConstructor(Integer.TYPE, Integer.TYPE,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.cachedConstructor = it }
      // The arguments are count, the mask telling the constructor which defaults to apply, and
      // null for the marker parameter.
      return localConstructor.newInstance(
          count,
          mask1,
          null
      )
    }
  }

  /**
   * Always writes count, even when it equals the default 0; a null value throws.
   */
  public override fun toJson(writer: JsonWriter, value: BookmarksCount?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("count")
    intAdapter.toJson(writer, value.count)
    writer.endObject()
  }

  public override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("BookmarksCount").append(')') }
}
