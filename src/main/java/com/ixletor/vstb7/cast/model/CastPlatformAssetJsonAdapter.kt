/*
 * Converts CastPlatformAsset to and from JSON objects with Moshi, handing each property to an
 * adapter obtained once from the Moshi instance. Reading collects values by key into locals and
 * rejects null or absent values for the five required properties. A bitmask records which of the
 * five optional properties appeared. When all of them appeared, the primary constructor is called
 * directly; otherwise the mask goes to a cached constructor, found by reflection, that applies the
 * declared defaults for the absent ones. Writing emits all ten properties under the same keys in
 * declaration order.
 */
package com.ixletor.vstb7.cast.model

import com.ixletor.vstb7.platform.model.ConsumptionType
import com.ixletor.vstb7.platform.model.DrmType
import com.ixletor.vstb7.platform.model.MediaType
import com.ixletor.vstb7.platform.model.PlaybackMode
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class CastPlatformAssetJsonAdapter(moshi: Moshi) : JsonAdapter<CastPlatformAsset>() {
  /**
   * Each key's position here is the index selectName returns in fromJson, so reordering these
   * names means renumbering the when branches; unknown keys yield -1.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("mediaID", "consumptionType",
      "catalogType", "mediaType", "drmScheme", "playbackMode", "eventId", "startTime", "endTime",
      "initialPlaybackPositionMs")

  /**
   * Shared by mediaID and catalogType, both of which reject a null result.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "mediaID")

  private val consumptionTypeAdapter: JsonAdapter<ConsumptionType> =
      moshi.adapter(ConsumptionType::class.java, emptySet(), "consumptionType")

  private val mediaTypeAdapter: JsonAdapter<MediaType> = moshi.adapter(MediaType::class.java,
      emptySet(), "mediaType")

  private val drmTypeAdapter: JsonAdapter<DrmType> = moshi.adapter(DrmType::class.java,
      emptySet(), "drmScheme")

  private val nullablePlaybackModeAdapter: JsonAdapter<PlaybackMode?> =
      moshi.adapter(PlaybackMode::class.java, emptySet(), "playbackMode")

  /**
   * Shared by eventId, startTime and endTime, all of which accept null.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "eventId")

  /**
   * Long::class.java is Kotlin's primitive long, matching the Long parameter type used in the
   * reflective constructor lookup.
   */
  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "initialPlaybackPositionMs")

  @Volatile
  private var constructorRef: Constructor<CastPlatformAsset>? = null

  /**
   * The capacity of 39 is the exact length of the result, GeneratedJsonAdapter(CastPlatformAsset).
   */
  override fun toString(): String  = buildString(39) {
    append("GeneratedJsonAdapter(")
    append("CastPlatformAsset")
    append(')')
  }

  /**
   * Keys may arrive in any order, and a repeated key overwrites the earlier value. A required
   * property is checked for a null value as it is read and for absence after the object ends.
   */
  override fun fromJson(reader: JsonReader): CastPlatformAsset {
    var platformAsset: CastPlatformAsset? = null

    reader.beginObject()
    // All bits start set. Each optional property clears the bit at its constructor parameter
    // position (5 to 9) when read, so a bit still set later means that parameter takes its
    // default.
    var mask: Int = -1

    var mediaID: String? = null
    var consumptionType: ConsumptionType? = null
    var catalogType: String? = null
    var mediaType: MediaType? = null
    var drmScheme: DrmType? = null
    var playbackMode: PlaybackMode? = null
    var eventID: String? = null
    var startTime: String? = null
    var endTime: String? = null
    // Placeholder only: when the key is absent, bit 9 stays set and the constructor's default of
    // -1 replaces this 0.
    var initialPlaybackPositionMs: Long? = 0L

    while (reader.hasNext()) {
      when (reader.selectName(this.options)) {
        0 -> {
          mediaID = this.stringAdapter.fromJson(reader)
          if (mediaID == null) {
            throw Util.unexpectedNull("mediaID", "mediaID", reader)
          }
        }

        1 -> {
          consumptionType = this.consumptionTypeAdapter.fromJson(reader)
          if (consumptionType == null) {
            throw Util.unexpectedNull("consumptionType", "consumptionType", reader)
          }
        }

        2 -> {
          catalogType = this.stringAdapter.fromJson(reader)
          if (catalogType == null) {
            throw Util.unexpectedNull("catalogType", "catalogType", reader)
          }
        }

        3 -> {
          mediaType = this.mediaTypeAdapter.fromJson(reader)
          if (mediaType == null) {
            throw Util.unexpectedNull("mediaType", "mediaType", reader)
          }
        }

        4 -> {
          drmScheme = this.drmTypeAdapter.fromJson(reader)
          if (drmScheme == null) {
            throw Util.unexpectedNull("drmScheme", "drmScheme", reader)
          }
        }

        5 -> {
          playbackMode = this.nullablePlaybackModeAdapter.fromJson(reader)
          // Clears bit 5 (0x20); the following optional cases clear bits 6 (0x40), 7 (0x80), 8
          // (0x100) and 9 (0x200) the same way.
          mask = mask and 0xFFFFFFDF.toInt()
        }

        6 -> {
          eventID = this.nullableStringAdapter.fromJson(reader)
          mask = mask and 0xFFFFFFBF.toInt()
          continue
        }

        7 -> {
          startTime = this.nullableStringAdapter.fromJson(reader)
          mask = mask and 0xFFFFFF7F.toInt()
        }

        8 -> {
          endTime = this.nullableStringAdapter.fromJson(reader)
          mask = mask and 0xFFFFFEFF.toInt()
        }

        9 -> {
          initialPlaybackPositionMs = this.longAdapter.fromJson(reader)
          if(initialPlaybackPositionMs == null) {
            throw Util.unexpectedNull("initialPlaybackPositionMs", "initialPlaybackPositionMs",reader)
          }
          mask = mask and 0xFFFFFDFF.toInt()
        }

        -1 -> {
          // Unknown names are consumed together with their values, so the reader stays positioned
          // on the next key.
          reader.skipName()
          reader.skipValue()
        }
      }
    }

    // Clearing bits from all-ones subtracts them, so only when all five optional keys were read
    // does mask reach -1 - (0x20+0x40+0x80+0x100+0x200) = -1 - 992 = -993.
    reader.endObject()
    // Every optional property was present, so no defaults are needed.
    if (mask == -993) {

      // The mask tracks only optional properties, so required ones that never appeared are still
      // null here and are reported as missing.
      if (mediaID == null) throw Util.missingProperty("mediaID", "mediaID", reader)
      if (consumptionType == null)
        throw Util.missingProperty("consumptionType", "consumptionType", reader)
      if (catalogType == null)
        throw Util.missingProperty("catalogType", "catalogType", reader)
      if (mediaType == null) throw Util.missingProperty("mediaType", "mediaType", reader)
      if (drmScheme == null) throw Util.missingProperty("drmScheme", "drmScheme", reader)

      platformAsset = CastPlatformAsset(
          mediaID, consumptionType, catalogType,
          mediaType, drmScheme, playbackMode,
          eventID, startTime, endTime, initialPlaybackPositionMs!!
      )
    } else {

      // The parameter list is the ten property types followed by the Int mask and the marker type,
      // the shape of the constructor Kotlin generates for classes with default values.
      val constructor = this.constructorRef ?: CastPlatformAsset::class.java.getDeclaredConstructor(
          String::class.java, ConsumptionType::class.java, String::class.java, MediaType::class.java,
          DrmType::class.java, PlaybackMode::class.java, String::class.java, String::class.java,
          String::class.java, Long::class.java, Int::class.java,
          Util.DEFAULT_CONSTRUCTOR_MARKER
      )
      this.constructorRef = constructor
      // Twelve slots: the ten property values, the mask and the marker.
      val arrayOfAny = arrayOfNulls<Any>(12)
      if (mediaID == null) throw Util.missingProperty("mediaID", "mediaID", reader)
      arrayOfAny[0] = mediaID
      if (consumptionType == null)
        throw Util.missingProperty("consumptionType", "consumptionType", reader)
      arrayOfAny[1] = consumptionType
      if (catalogType == null)
        throw Util.missingProperty("catalogType", "catalogType", reader)
      arrayOfAny[2] = catalogType
      if (mediaType == null) throw Util.missingProperty("mediaType", "mediaType", reader)
      arrayOfAny[3] = mediaType
      if (drmScheme == null) throw Util.missingProperty("drmScheme", "drmScheme", reader)
      arrayOfAny[4] = drmScheme
      arrayOfAny[5] = playbackMode
      arrayOfAny[6] = eventID
      arrayOfAny[7] = startTime
      arrayOfAny[8] = endTime
      arrayOfAny[9] = initialPlaybackPositionMs
      // Example: an object lacking only initialPlaybackPositionMs leaves mask at -1 - 480 = -481,
      // with bit 9 still set, so the constructor uses the default -1 instead of the 0 placeholder
      // in slot 9.
      arrayOfAny[10] = mask
      // The marker argument is passed as null.
      arrayOfAny[11] = null
      platformAsset = constructor.newInstance(*arrayOfAny)
    }
    return platformAsset
  }

  /**
   * Writes every property in declaration order under the same keys fromJson reads, passing null
   * optional values to the nullable adapters.
   */
  override fun toJson(writer: JsonWriter, value_: CastPlatformAsset?) {
    // Rejects a null asset; callers that need null support wrap this adapter with nullSafe().
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("mediaID")
    this.stringAdapter.toJson(writer, value_.mediaID)
    writer.name("consumptionType")
    this.consumptionTypeAdapter.toJson(writer, value_.consumptionType)
    writer.name("catalogType")
    this.stringAdapter.toJson(writer, value_.catalogType)
    writer.name("mediaType")
    this.mediaTypeAdapter.toJson(writer, value_.mediaType)
    writer.name("drmScheme")
    this.drmTypeAdapter.toJson(writer, value_.drmScheme)
    writer.name("playbackMode")
    this.nullablePlaybackModeAdapter.toJson(writer, value_.playbackMode)
    writer.name("eventId")
    this.nullableStringAdapter.toJson(writer, value_.eventId)
    writer.name("startTime")
    this.nullableStringAdapter.toJson(writer, value_.startTime)
    writer.name("endTime")
    this.nullableStringAdapter.toJson(writer, value_.endTime)
    writer.name("initialPlaybackPositionMs")
    this.longAdapter.toJson(writer, value_.initialPlaybackPositionMs)
    writer.endObject()
  }
}
