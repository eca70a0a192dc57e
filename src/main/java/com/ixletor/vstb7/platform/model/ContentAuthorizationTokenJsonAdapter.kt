/*
 * Converts ContentAuthorizationToken to and from a JSON object with Moshi, mapping each JSON key
 * to a constructor parameter whose name may differ, such as mediaFormat to mediaType or keyframe
 * to keyframeMetadata. fromJson matches keys through the options table into local variables,
 * handing each value to a child adapter fetched from Moshi when the adapter is built. It then
 * creates the token either directly or through a reflectively found constructor that fills in
 * defaults. A bit mask records which of three defaulted parameters were present, and it picks
 * between those two paths. toJson writes every property back under the same keys the reader
 * accepts.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Uses the Moshi instance only to fetch child adapters once, at construction, and keeps no
 * reference to it afterwards.
 */
class ContentAuthorizationTokenJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<ContentAuthorizationToken>() {
  /**
   * Key order fixes the index selectName returns, so contentId is 0 and streamId is 26; the when
   * branches in fromJson rely on this order, so inserting or moving a name shifts every branch
   * after it.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("contentId", "contentUrl",
      "licenseUrl", "licenseToken", "mediaFormat", "drm", "licenseProvider", "rentalExpiryTime",
      "heartbeatFlag", "heartbeatToken", "heartbeatFreq", "blackoutUrl", "blackoutAction",
      "ssaiEnabled", "liveStartTime", "liveEndTime", "livePlaybackMode", "liveEventType",
      "preSlateStartTime", "preSlateEndTime", "preSlateContentUrl", "postSlateStartTime",
      "postSlateEndTime", "postSlateContentUrl", "licenseRefreshToken", "keyframe", "streamId")

  /**
   * Declared non-null, yet it still returns null for a JSON null, which is why each use in
   * fromJson ends in a throw; contentId, contentUrl and licenseUrl all share it.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "contentID")

  private val nullableListOfLicenseTokenAdapter: JsonAdapter<List<LicenseToken>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, LicenseToken::class.java),
          emptySet(), "licenseTokens")

  private val mediaTypeAdapter: JsonAdapter<MediaType> = moshi.adapter(MediaType::class.java,
      emptySet(), "mediaType")

  private val drmTypeAdapter: JsonAdapter<DrmType> = moshi.adapter(DrmType::class.java, emptySet(),
      "drmType")

  private val nullableLicenseProviderAdapter: JsonAdapter<LicenseProvider?> =
      moshi.adapter(LicenseProvider::class.java, emptySet(), "licenseProvider")

  /**
   * Shared by rentalExpiryTime and heartbeatFreq; a JSON null yields null rather than an error.
   */
  private val nullableLongAdapter: JsonAdapter<Long?> =
      moshi.adapter(Long::class.javaObjectType, emptySet(), "rentalExpiryTimeMs")

  private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
      moshi.adapter(Boolean::class.javaObjectType, emptySet(), "heartbeatFlag")

  /**
   * Shared by all thirteen optional string keys, from heartbeatToken through streamId.
   */
  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "heartbeatToken")

  private val nullableBlackoutActionAdapter: JsonAdapter<BlackoutAction?> =
      moshi.adapter(BlackoutAction::class.java, emptySet(), "blackoutAction")

  private val nullablePlaybackModeAdapter: JsonAdapter<PlaybackMode?> =
      moshi.adapter(PlaybackMode::class.java, emptySet(), "livePlaybackMode")

  private val nullableKeyframeMetadataAdapter: JsonAdapter<KeyframeMetadata?> =
      moshi.adapter(KeyframeMetadata::class.java, emptySet(), "keyframeMetadata")

  /**
   * Holds the default-filling constructor after its first lookup; volatile so a lookup made on one
   * thread is seen by others, and a race only repeats the same lookup.
   */
  @Volatile
  private var constructorRef: Constructor<ContentAuthorizationToken>? = null

  /**
   * The 47 is only the builder's starting capacity; the label is fixed and names the model type.
   */
  override fun toString(): String = buildString(47) {
      append("GeneratedJsonAdapter(").append("ContentAuthorizationToken").append(')') }

  /**
   * A required key that is present with JSON null throws from unexpectedNull inside the loop, and
   * one that is absent throws from missingProperty after it; both happen before any token is
   * built.
   */
  override fun fromJson(reader: JsonReader): ContentAuthorizationToken {
    // Every local starts null so an absent key can be detected after the loop; a repeated key
    // simply overwrites the earlier value.
    var contentID: String? = null
    var contentURL: String? = null
    var licenseURL: String? = null
    var licenseTokens: List<LicenseToken>? = null
    var mediaType: MediaType? = null
    var drmType: DrmType? = null
    var licenseProvider: LicenseProvider? = null
    var rentalExpiryTimeMs: Long? = null
    var heartbeatFlag: Boolean? = null
    var heartbeatToken: String? = null
    var heartbeatFrequencyMs: Long? = null
    var blackoutUrl: String? = null
    var blackoutAction: BlackoutAction? = null
    var ssaiEnabled: Boolean? = null
    var liveStartTime: String? = null
    var liveEndTime: String? = null
    var livePlaybackMode: PlaybackMode? = null
    var liveEventType: String? = null
    var preSlateStartTime: String? = null
    var preSlateEndTime: String? = null
    var preSlateContentUrl: String? = null
    var postSlateStartTime: String? = null
    var postSlateEndTime: String? = null
    var postSlateContentUrl: String? = null
    var licenseRefreshToken: String? = null
    var keyframeMetadata: KeyframeMetadata? = null
    var streamID: String? = null

    // All 32 bits start set; reading licenseUrl, drm or keyframe clears bit 2, 5 or 25, which are
    // those parameters' positions in the constructor, and any bit still set later asks for that
    // parameter's default.
    var mask = 0xffffffff.toInt()
    reader.beginObject()
    while(reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // Both the property name and the JSON key go into the error, so a failure points at the
          // key the payload actually used.
          contentID = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("contentID",
              "contentId", reader)
        }
        1 -> {
          contentURL = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("contentURL",
              "contentUrl", reader)
        }
        2 -> {
          licenseURL = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("licenseURL",
              "licenseUrl", reader)
          // Clears bit 2 (0x4) only after a non-null value is stored.
          mask = mask and 0xfffffffb.toInt()
        }
        // A missing key and an explicit null both leave licenseTokens null.
        3 -> licenseTokens = nullableListOfLicenseTokenAdapter.fromJson(reader)
        // mediaFormat is required but has no mask bit, so its absence is caught by missingProperty
        // after the loop.
        4 -> mediaType = mediaTypeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("mediaType",
            "mediaFormat", reader)

        5 -> {
          drmType = drmTypeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("drmType", "drm",
              reader)
          // Clears bit 5 (0x20) only after a non-null value is stored.
          mask = mask and 0xffffffdf.toInt()
        }
        6 -> licenseProvider = nullableLicenseProviderAdapter.fromJson(reader)
        7 -> rentalExpiryTimeMs = nullableLongAdapter.fromJson(reader)
        8 -> heartbeatFlag = nullableBooleanAdapter.fromJson(reader)
        9 -> heartbeatToken = nullableStringAdapter.fromJson(reader)
        10 -> heartbeatFrequencyMs = nullableLongAdapter.fromJson(reader)
        11 -> blackoutUrl = nullableStringAdapter.fromJson(reader)
        12 -> blackoutAction = nullableBlackoutActionAdapter.fromJson(reader)
        13 -> ssaiEnabled = nullableBooleanAdapter.fromJson(reader)
        14 -> liveStartTime = nullableStringAdapter.fromJson(reader)
        15 -> liveEndTime = nullableStringAdapter.fromJson(reader)
        16 -> livePlaybackMode = nullablePlaybackModeAdapter.fromJson(reader)
        17 -> liveEventType = nullableStringAdapter.fromJson(reader)
        18 -> preSlateStartTime = nullableStringAdapter.fromJson(reader)
        19 -> preSlateEndTime = nullableStringAdapter.fromJson(reader)
        20 -> preSlateContentUrl = nullableStringAdapter.fromJson(reader)
        21 -> postSlateStartTime = nullableStringAdapter.fromJson(reader)
        22 -> postSlateEndTime = nullableStringAdapter.fromJson(reader)
        23 -> postSlateContentUrl = nullableStringAdapter.fromJson(reader)
        24 -> licenseRefreshToken = nullableStringAdapter.fromJson(reader)
        25 -> {
          keyframeMetadata = nullableKeyframeMetadataAdapter.fromJson(reader)
          // Clears bit 25 even when the value is JSON null, so an explicit null stays null instead
          // of being replaced by the default.
          mask = mask and 0xfdffffff.toInt()
        }
        26 -> streamID = nullableStringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Skipping the value also skips any nested object or array, keeping the reader on the
          // next key.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfdffffdb is the starting mask with bits 2, 5 and 25 cleared, which happens only when
    // licenseUrl, drm and keyframe were all present; then no default is needed and no reflection
    // is used. Example: a body without keyframe leaves the mask at 0xffffffdb and falls through to
    // the reflective path.
    if (mask == 0xfdffffdb.toInt()) {
      // licenseURL!! and drmType!! cannot fail here, because their bits are cleared only after a
      // non-null value has been stored.
      return ContentAuthorizationToken(
        contentID = contentID ?: throw Util.missingProperty("contentID", "contentId", reader),
        contentURL = contentURL ?: throw Util.missingProperty("contentURL", "contentUrl", reader),
        licenseURL = licenseURL!!,
        licenseTokens = licenseTokens,
        mediaType = mediaType ?: throw Util.missingProperty("mediaType", "mediaFormat", reader),
        drmType = drmType!!,
        licenseProvider = licenseProvider,
        rentalExpiryTimeMs = rentalExpiryTimeMs,
        heartbeatFlag = heartbeatFlag,
        heartbeatToken = heartbeatToken,
        heartbeatFrequencyMs = heartbeatFrequencyMs,
        blackoutUrl = blackoutUrl,
        blackoutAction = blackoutAction,
        ssaiEnabled = ssaiEnabled,
        liveStartTime = liveStartTime,
        liveEndTime = liveEndTime,
        livePlaybackMode = livePlaybackMode,
        liveEventType = liveEventType,
        preSlateStartTime = preSlateStartTime,
        preSlateEndTime = preSlateEndTime,
        preSlateContentUrl = preSlateContentUrl,
        postSlateStartTime = postSlateStartTime,
        postSlateEndTime = postSlateEndTime,
        postSlateContentUrl = postSlateContentUrl,
        licenseRefreshToken = licenseRefreshToken,
        keyframeMetadata = keyframeMetadata,
        streamID = streamID
      )
    }
    // Kotlin gives defaulted constructors an extra overload taking every parameter, an int mask
    // and a DefaultConstructorMarker; this class list must match the declared parameter types in
    // order, or getDeclaredConstructor throws.
    val localConstructor: Constructor<ContentAuthorizationToken> = this.constructorRef ?:
        ContentAuthorizationToken::class.java.getDeclaredConstructor(String::class.java,
            String::class.java, String::class.java, List::class.java, MediaType::class.java,
            DrmType::class.java, LicenseProvider::class.java, Long::class.javaObjectType,
            Boolean::class.javaObjectType, String::class.java, Long::class.javaObjectType,
            String::class.java, BlackoutAction::class.java, Boolean::class.javaObjectType,
            String::class.java, String::class.java, PlaybackMode::class.java, String::class.java,
            String::class.java, String::class.java, String::class.java, String::class.java,
            String::class.java, String::class.java, String::class.java, KeyframeMetadata::class.java, String::class.java,
            Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef =
            it }
    // For a defaulted parameter whose bit is still set, the constructor ignores the passed value
    // and uses its default, which is why licenseURL or drmType may be null here; the required
    // fields are still checked first.
    return localConstructor.newInstance(
        contentID ?: throw Util.missingProperty("contentID", "contentId", reader),
        contentURL ?: throw Util.missingProperty("contentURL", "contentUrl", reader),
        licenseURL,
        licenseTokens,
        mediaType ?: throw Util.missingProperty("mediaType", "mediaFormat", reader),
        drmType,
        licenseProvider,
        rentalExpiryTimeMs,
        heartbeatFlag,
        heartbeatToken,
        heartbeatFrequencyMs,
        blackoutUrl,
        blackoutAction,
        ssaiEnabled,
        liveStartTime,
        liveEndTime,
        livePlaybackMode,
        liveEventType,
        preSlateStartTime,
        preSlateEndTime,
        preSlateContentUrl,
        postSlateStartTime,
        postSlateEndTime,
        postSlateContentUrl,
        licenseRefreshToken,
        keyframeMetadata,
        streamID,
        mask,
        null)
  }

  /**
   * Writes the same keys fromJson reads. Null properties go to the nullable adapters, and the
   * writer's serializeNulls setting decides whether they appear. If nulls are omitted, a null
   * keyframeMetadata loses its key and is read back as the constructor default rather than null.
   */
  override fun toJson(writer: JsonWriter, value_: ContentAuthorizationToken?) {
    // A null token is refused outright; wrapping the adapter with nullSafe() writes JSON null
    // instead.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    writer.name("contentId")
    stringAdapter.toJson(writer, value_.contentID)

    writer.name("contentUrl")
    stringAdapter.toJson(writer, value_.contentURL)

    writer.name("licenseUrl")
    stringAdapter.toJson(writer, value_.licenseURL)

    // The key is singular even though the property holds a list.
    writer.name("licenseToken")
    nullableListOfLicenseTokenAdapter.toJson(writer, value_.licenseTokens)

    writer.name("mediaFormat")
    mediaTypeAdapter.toJson(writer, value_.mediaType)

    writer.name("drm")
    drmTypeAdapter.toJson(writer, value_.drmType)

    writer.name("licenseProvider")
    nullableLicenseProviderAdapter.toJson(writer, value_.licenseProvider)

    writer.name("rentalExpiryTime")
    nullableLongAdapter.toJson(writer, value_.rentalExpiryTimeMs)

    writer.name("heartbeatFlag")
    nullableBooleanAdapter.toJson(writer, value_.heartbeatFlag)

    writer.name("heartbeatToken")
    nullableStringAdapter.toJson(writer, value_.heartbeatToken)

    writer.name("heartbeatFreq")
    nullableLongAdapter.toJson(writer, value_.heartbeatFrequencyMs)

    writer.name("blackoutUrl")
    nullableStringAdapter.toJson(writer, value_.blackoutUrl)

    writer.name("blackoutAction")
    nullableBlackoutActionAdapter.toJson(writer, value_.blackoutAction)

    writer.name("ssaiEnabled")
    nullableBooleanAdapter.toJson(writer, value_.ssaiEnabled)

    writer.name("liveStartTime")
    nullableStringAdapter.toJson(writer, value_.liveStartTime)

    writer.name("liveEndTime")
    nullableStringAdapter.toJson(writer, value_.liveEndTime)

    writer.name("livePlaybackMode")
    nullablePlaybackModeAdapter.toJson(writer, value_.livePlaybackMode)

    writer.name("liveEventType")
    nullableStringAdapter.toJson(writer, value_.liveEventType)

    writer.name("preSlateStartTime")
    nullableStringAdapter.toJson(writer, value_.preSlateStartTime)

    writer.name("preSlateEndTime")
    nullableStringAdapter.toJson(writer, value_.preSlateEndTime)

    writer.name("preSlateContentUrl")
    nullableStringAdapter.toJson(writer, value_.preSlateContentUrl)

    writer.name("postSlateStartTime")
    nullableStringAdapter.toJson(writer, value_.postSlateStartTime)

    writer.name("postSlateEndTime")
    nullableStringAdapter.toJson(writer, value_.postSlateEndTime)

    writer.name("postSlateContentUrl")
    nullableStringAdapter.toJson(writer, value_.postSlateContentUrl)

    writer.name("licenseRefreshToken")
    nullableStringAdapter.toJson(writer, value_.licenseRefreshToken)

    writer.name("keyframe")
    nullableKeyframeMetadataAdapter.toJson(writer, value_.keyframeMetadata)

    writer.name("streamId")
    nullableStringAdapter.toJson(writer, value_.streamID)

    writer.endObject()
  }
}
