/*
 * Converts ContentAuthorizationRequest objects to and from JSON objects with Moshi, mapping some
 * JSON keys to differently named properties, such as "deviceName" to deviceType and "drm" to
 * drmType. Reading walks the object key by key through options and hands each value to a per-type
 * delegate adapter. It also records in a bit mask which defaultable properties were seen. When
 * every such property was seen, the primary constructor is called directly; otherwise a reflected
 * defaults constructor, cached in constructorRef, receives the mask so Kotlin fills in the missing
 * ones. Writing emits all twenty-one keys in one fixed order.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import com.squareup.moshi.internal.Util.missingProperty
import com.squareup.moshi.internal.Util.unexpectedNull
import java.lang.reflect.Constructor

/**
 * [JsonAdapter] for [ContentAuthorizationRequest].
 *
 * [moshi] The [Moshi] object for creating corresponding [JsonAdapter]s of fields of [ContentAuthorizationRequest].
 */
@Suppress("ArrayInDataClass", "RedundantVisibilityModifier", "unused", "UNCHECKED_CAST")
public class ContentAuthorizationRequestJsonAdapter(moshi: Moshi) : JsonAdapter<ContentAuthorizationRequest>() {
    /**
     * The position of each name here is the index selectName returns in fromJson, so reordering or
     * inserting names shifts every when branch and mask bit below; toJson writes its keys on its
     * own and does not use this list.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "deviceName",
        "deviceId",
        "deviceManufacturer",
        "deviceModelName",
        "deviceModelNumber",
        "deviceYear",
        "deviceOs",
        "deviceOsVersion",
        "proxyDeviceId",
        "contentId",
        "mediaFormat",
        "contentTypeId",
        "catalogType",
        "drm",
        "delivery",
        "quality",
        "playbackMode",
        "eventId",
        "startTime",
        "endTime",
        "disableSsai"
    )

    /**
     * One delegate serves every non-null String property; the last argument is only a name Moshi
     * may use in its messages, not a binding to deviceType.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "deviceType")

    /**
     * Shared by all nullable String properties, so a JSON null read through it yields null rather
     * than an error.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
            "deviceManufacturer")

    /**
     * The delegates below come from whatever adapters moshi provides for these types; the non-null
     * ones are still null-checked by hand in fromJson.
     */
    private val mediaTypeAdapter: JsonAdapter<MediaType> = moshi.adapter(MediaType::class.java, emptySet(),
            "mediaType")

    private val consumptionTypeAdapter: JsonAdapter<ConsumptionType> = moshi.adapter(ConsumptionType::class.java,
            emptySet(), "consumptionType")

    private val drmTypeAdapter: JsonAdapter<DrmType> = moshi.adapter(DrmType::class.java, emptySet(), "drmType")

    private val deliveryAdapter: JsonAdapter<Delivery> = moshi.adapter(Delivery::class.java, emptySet(), "delivery")

    /**
     * Quality and PlaybackMode are read as nullable, so a JSON null for either is kept rather than
     * rejected.
     */
    private val nullableQualityAdapter: JsonAdapter<Quality?> = moshi.adapter(Quality::class.java, emptySet(),
            "quality")

    private val nullablePlaybackModeAdapter: JsonAdapter<PlaybackMode?> = moshi.adapter(PlaybackMode::class.java,
            emptySet(), "playbackMode")

    @Volatile
    private var constructorRef: Constructor<ContentAuthorizationRequest>? = null

    /**
     * The capacity 49 is the exact result length: 21 characters for "GeneratedJsonAdapter(", 27
     * for the class name and 1 for the closing parenthesis.
     */
    override fun toString(): String = buildString(49) {
        append("GeneratedJsonAdapter(").append("ContentAuthorizationRequest").append(')')
    }

    /**
     * Throws JsonDataException when a required key is absent or a non-nullable value is null;
     * unknown keys are skipped, and for a repeated key the last value wins.
     */
    override fun fromJson(reader: JsonReader): ContentAuthorizationRequest {
        var deviceType: String? = null
        var deviceID: String? = null
        var deviceManufacturer: String? = null
        var deviceModelName: String? = null
        var deviceModelNumber: String? = null
        var deviceYear: String? = null
        var deviceOs: String? = null
        var deviceOsVersion: String? = null
        var proxyDeviceID: String? = null
        var contentID: String? = null
        var mediaType: MediaType? = null
        var consumptionType: ConsumptionType? = null
        var catalogType: String? = null
        var drmType: DrmType? = null
        var delivery: Delivery? = null
        var quality: Quality? = null
        var playbackMode: PlaybackMode? = null
        var eventId: String? = null
        var startTime: String? = null
        var endTime: String? = null
        var disableSSAI: String? = null
        // Every bit starts set, meaning "use the default"; each defaultable key clears its own bit
        // when read, bit i matching the i-th constructor parameter, so deviceManufacturer at index
        // 2 clears 4, which is 1 shl 2.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns the key's index in options, or -1 for a key it does not list.
            when (reader.selectName(options)) {
                0 -> {
                    // A JSON null for a required property fails here at once, naming both the
                    // Kotlin property and the JSON key, instead of waiting for the missing check
                    // after the loop.
                    deviceType = stringAdapter.fromJson(reader) ?: throw unexpectedNull("deviceType", "deviceName",
                        reader)
                }
                1 -> {
                    deviceID = stringAdapter.fromJson(reader) ?: throw unexpectedNull("deviceID", "deviceId", reader)
                }
                2 -> {
                    deviceManufacturer = nullableStringAdapter.fromJson(reader)
                    // The bit is cleared even when the value read is null, since an explicit null
                    // still replaces the default.
                    mask0 = mask0 and 4.inv()
                }
                3 -> {
                    deviceModelName = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 8.inv()
                }
                4 -> {
                    deviceModelNumber = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 16.inv()
                }
                5 -> {
                    deviceYear = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 32.inv()
                }
                6 -> {
                    deviceOs = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 64.inv()
                }
                7 -> {
                    deviceOsVersion = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 128.inv()
                }
                8 -> {
                    proxyDeviceID = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 256.inv()
                }
                9 -> {
                    contentID = stringAdapter.fromJson(reader) ?: throw unexpectedNull("contentID", "contentId", reader)
                }
                10 -> {
                    mediaType = mediaTypeAdapter.fromJson(reader) ?: throw unexpectedNull("mediaType", "mediaFormat",
                        reader)
                }
                11 -> {
                    consumptionType = consumptionTypeAdapter.fromJson(reader) ?: throw unexpectedNull("consumptionType",
                        "contentTypeId", reader)
                }
                12 -> {
                    catalogType = stringAdapter.fromJson(reader) ?: throw unexpectedNull("catalogType", "catalogType",
                        reader)
                }
                13 -> {
                    drmType = drmTypeAdapter.fromJson(reader) ?: throw unexpectedNull("drmType", "drm", reader)
                }
                14 -> {
                    delivery = deliveryAdapter.fromJson(reader) ?: throw unexpectedNull("delivery", "delivery", reader)
                    // delivery is non-null but defaultable, so it both rejects null and clears bit
                    // 14 (16384); once this bit is clear, delivery cannot be null, which is what
                    // lets the fast path cast it.
                    mask0 = mask0 and 16384.inv()
                }
                15 -> {
                    quality = nullableQualityAdapter.fromJson(reader)
                }
                16 -> {
                    playbackMode = nullablePlaybackModeAdapter.fromJson(reader)
                    mask0 = mask0 and 65536.inv()
                }
                17 -> {
                    eventId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 131072.inv()
                }
                18 -> {
                    startTime = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 262144.inv()
                }
                19 -> {
                    endTime = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 524288.inv()
                }
                20 -> {
                    disableSSAI = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 1048576.inv()
                }
                -1 -> {
                    // Unknown name, skip.
                    reader.skipName()
                    // skipName leaves the reader at the value, which skipValue then discards
                    // whole, nested objects and arrays included.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // -2048509 is -1 with exactly the thirteen defaultable bits cleared (4+8+16+32+64+128+256
        // = 508, plus 16384+65536+131072+262144+524288+1048576 = 2048000, total 2048508), so it
        // means every defaultable key appeared. A body holding only the seven required keys and
        // "delivery" leaves mask0 at -16385 and takes the else branch.
        if (mask0 == -2048509) {
            // Required properties still need their non-null check here, because their keys carry
            // no mask bit and may never have appeared.
            return ContentAuthorizationRequest(
                deviceType = deviceType ?: throw missingProperty("deviceType", "deviceName", reader),
                deviceID = deviceID ?: throw missingProperty("deviceID", "deviceId", reader),
                deviceManufacturer = deviceManufacturer,
                deviceModelName = deviceModelName,
                deviceModelNumber = deviceModelNumber,
                deviceYear = deviceYear,
                deviceOs = deviceOs,
                deviceOsVersion = deviceOsVersion,
                proxyDeviceID = proxyDeviceID,
                contentID = contentID ?: throw missingProperty("contentID", "contentId", reader),
                mediaType = mediaType ?: throw missingProperty("mediaType", "mediaFormat", reader),
                consumptionType = consumptionType ?: throw missingProperty("consumptionType", "contentTypeId",
                    reader),
                catalogType = catalogType ?: throw missingProperty("catalogType", "catalogType", reader),
                drmType = drmType ?: throw missingProperty("drmType", "drm", reader),
                delivery = delivery as Delivery,
                quality = quality,
                playbackMode = playbackMode,
                eventId = eventId,
                startTime = startTime,
                endTime = endTime,
                disableSSAI = disableSSAI
            )
        } else {
            // The lookup matches the Kotlin defaults constructor: the 21 property types in order,
            // then an int for the mask and the DEFAULT_CONSTRUCTOR_MARKER type; any change to the
            // property list or its order must be mirrored here and in newInstance.
            @Suppress("DEPRECATION")
            val localConstructor: Constructor<ContentAuthorizationRequest> =
                this.constructorRef ?:
                    ContentAuthorizationRequest::class.java.getDeclaredConstructor(String::class.java, String::class.java,
                    String::class.java, String::class.java, String::class.java, String::class.java, String::class.java,
                    String::class.java, String::class.java, String::class.java, MediaType::class.java,
                    ConsumptionType::class.java, String::class.java, DrmType::class.java, Delivery::class.java,
                    Quality::class.java, PlaybackMode::class.java, String::class.java, String::class.java,
                    String::class.java, String::class.java, Integer.TYPE, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                    // Stored so that later reads lacking a defaultable key skip the reflective
                    // lookup.
                    this.constructorRef = it
                }
            // Arguments follow the constructor's parameter order; unread defaultable slots hold
            // null and are replaced by defaults because their mask bits remain set, and the
            // trailing null fills the marker parameter.
            return localConstructor.newInstance(
                deviceType ?: throw missingProperty("deviceType", "deviceName", reader),
                deviceID ?: throw missingProperty("deviceID", "deviceId", reader),
                deviceManufacturer,
                deviceModelName,
                deviceModelNumber,
                deviceYear,
                deviceOs,
                deviceOsVersion,
                proxyDeviceID,
                contentID ?: throw missingProperty("contentID", "contentId", reader),
                mediaType ?: throw missingProperty("mediaType", "mediaFormat", reader),
                consumptionType ?: throw missingProperty("consumptionType", "contentTypeId", reader),
                catalogType ?: throw missingProperty("catalogType", "catalogType", reader),
                drmType ?: throw missingProperty("drmType", "drm", reader),
                delivery,
                quality,
                playbackMode,
                eventId,
                startTime,
                endTime,
                disableSSAI,
                mask0,
                null
            )
        }
    }

    /**
     * Whether nullable properties that are null appear as JSON null or are left out depends on the
     * writer's serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, value_: ContentAuthorizationRequest?) {
        // A null request is rejected rather than written as JSON null; wrapping this adapter with
        // nullSafe() gives the latter.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // Keys use the JSON names from options, not the property names, so a written object reads
        // back through fromJson under the same indices.
        writer.name("deviceName")
        stringAdapter.toJson(writer, value_.deviceType)
        writer.name("deviceId")
        stringAdapter.toJson(writer, value_.deviceID)
        writer.name("deviceManufacturer")
        nullableStringAdapter.toJson(writer, value_.deviceManufacturer)
        writer.name("deviceModelName")
        nullableStringAdapter.toJson(writer, value_.deviceModelName)
        writer.name("deviceModelNumber")
        nullableStringAdapter.toJson(writer, value_.deviceModelNumber)
        writer.name("deviceYear")
        nullableStringAdapter.toJson(writer, value_.deviceYear)
        writer.name("deviceOs")
        nullableStringAdapter.toJson(writer, value_.deviceOs)
        writer.name("deviceOsVersion")
        nullableStringAdapter.toJson(writer, value_.deviceOsVersion)
        writer.name("proxyDeviceId")
        nullableStringAdapter.toJson(writer, value_.proxyDeviceID)
        writer.name("contentId")
        stringAdapter.toJson(writer, value_.contentID)
        writer.name("mediaFormat")
        mediaTypeAdapter.toJson(writer, value_.mediaType)
        writer.name("contentTypeId")
        consumptionTypeAdapter.toJson(writer, value_.consumptionType)
        writer.name("catalogType")
        stringAdapter.toJson(writer, value_.catalogType)
        writer.name("drm")
        drmTypeAdapter.toJson(writer, value_.drmType)
        writer.name("delivery")
        deliveryAdapter.toJson(writer, value_.delivery)
        writer.name("quality")
        nullableQualityAdapter.toJson(writer, value_.quality)
        writer.name("playbackMode")
        nullablePlaybackModeAdapter.toJson(writer, value_.playbackMode)
        writer.name("eventId")
        nullableStringAdapter.toJson(writer, value_.eventId)
        writer.name("startTime")
        nullableStringAdapter.toJson(writer, value_.startTime)
        writer.name("endTime")
        nullableStringAdapter.toJson(writer, value_.endTime)
        writer.name("disableSsai")
        nullableStringAdapter.toJson(writer, value_.disableSSAI)
        writer.endObject()
    }
}
