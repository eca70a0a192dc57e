/*
 * Converts PlatformAsset to and from JSON with Moshi, reading each known name through a per-type
 * delegate adapter and skipping unknown names. fromJson collects values into local variables and
 * an int bitmask in which each of the eight defaulted properties owns one bit, cleared when its
 * name appears. After the object ends, the mask decides between calling the primary constructor
 * directly and calling the default-argument constructor, which is looked up by reflection and
 * cached in constructorRef. The four required properties must be present and non-null on both
 * paths. toJson writes every property under its name in declaration order.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Delegate adapters are fetched from the Moshi instance once, at construction, and reused for
 * every read and write.
 */
class PlatformAssetJsonAdapter(
    moshi: Moshi
) : JsonAdapter<PlatformAsset>() {

    /**
     * The order of names here fixes the indices that selectName returns in fromJson: 0 is mediaID
     * and 11 is disableSsai. Reordering the names means renumbering the when branches to match.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("mediaID", "mediaType",
        "consumptionType", "catalogType", "drmType", "delivery", "quality", "playbackMode",
        "eventId", "startTime", "endTime", "disableSsai")

    /**
     * Shared by the two required strings, mediaID and catalogType.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "mediaID")

    private val mediaTypeAdapter: JsonAdapter<MediaType> = moshi.adapter(MediaType::class.java,
        emptySet(), "mediaType")

    private val consumptionTypeAdapter: JsonAdapter<ConsumptionType> =
        moshi.adapter(ConsumptionType::class.java, emptySet(), "consumptionType")

    private val drmTypeAdapter: JsonAdapter<DrmType> = moshi.adapter(DrmType::class.java,
        emptySet(), "drmType")

    private val deliveryAdapter: JsonAdapter<Delivery> = moshi.adapter(Delivery::class.java,
        emptySet(), "delivery")

    private val nullableQualityAdapter: JsonAdapter<Quality?> = moshi.adapter(Quality::class.java,
        emptySet(), "quality")

    private val nullablePlaybackModeAdapter: JsonAdapter<PlaybackMode?> =
        moshi.adapter(PlaybackMode::class.java, emptySet(), "playbackMode")

    /**
     * Shared by eventId, startTime and endTime, all of which accept a JSON null.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "eventId")

    /**
     * Reads disableSsai, which is non-null in PlatformAsset; the branch for index 11 throws if
     * this adapter yields null.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
        emptySet(), "disableSsai")

    @Volatile
    private var constructorRef: Constructor<PlatformAsset>? = null

    /**
     * Labels the adapter with the model it converts; 35 only presizes the builder.
     */
    override fun toString(): String = buildString(35) {
        append("GeneratedJsonAdapter(").append("PlatformAsset").append(')')
    }

    /**
     * Reads one JSON object. An explicit null for a non-null property throws as soon as it is
     * read. A required property that is absent throws only after the whole object has been
     * consumed.
     */
    override fun fromJson(reader: JsonReader): PlatformAsset? {
        var mediaID: String? = null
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
        // Starts as false and is replaced whenever disableSsai appears. If disableSsai is absent,
        // its mask bit stays set and the constructor ignores this value.
        var disableSsai: Boolean? = false
        reader.beginObject()
        // All 32 bits set. Bits 4 through 11 stand for drmType, delivery, quality, playbackMode,
        // eventId, startTime, endTime and disableSsai, in parameter order. A bit still set tells
        // the constructor to use that parameter's default.
        var mask = -1
        while (reader.hasNext()) {
            // selectName returns the index of the matching entry in options, or -1 for a name not
            // listed there.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                // The four required properties have no defaults, so they record no mask bit; their
                // presence is checked after the loop.
                0 -> {
                    mediaID = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("mediaID",
                        "mediaID", reader)
                }
                1 -> {
                    mediaType = mediaTypeAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("mediaType", "mediaType", reader)
                }
                2 -> {
                    consumptionType = consumptionTypeAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("consumptionType", "consumptionType", reader)
                }
                3 -> {
                    catalogType = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("catalogType", "catalogType", reader)
                }
                4 -> {
                    drmType = drmTypeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("drmType",
                        "drmType", reader)
                    // A present value clears its default bit in `mask`.
                    mask = mask and 0xFFFFFFEF.toInt()
                }
                5 -> {
                    delivery = deliveryAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("delivery", "delivery", reader)
                    // A present value clears its default bit in `mask`.
                    mask = mask and 0xFFFFFFDF.toInt()
                }
                // Unlike drmType and delivery, a null here is kept. So "quality": null in the JSON
                // yields a null quality rather than MEDIUM.
                6 -> {
                    quality = nullableQualityAdapter.fromJson(reader)
                    // A present value clears its default bit in `mask`.
                    mask = mask and 0xFFFFFFBF.toInt()
                }
                7 -> {
                    playbackMode = nullablePlaybackModeAdapter.fromJson(reader)
                    // A present value clears its default bit in `mask`.
                    mask = mask and 0xFFFFFF7F.toInt()
                }
                8 -> {
                    eventId = nullableStringAdapter.fromJson(reader)
                    // A present value clears its default bit in `mask`.
                    mask = mask and 0xFFFFFEFF.toInt()
                }
                9 -> {
                    startTime = nullableStringAdapter.fromJson(reader)
                    // A present value clears its default bit in `mask`.
                    mask = mask and 0xFFFFFDFF.toInt()
                }
                10 -> {
                    endTime = nullableStringAdapter.fromJson(reader)
                    // A present value clears its default bit in `mask`.
                    mask = mask and 0xFFFFFBFF.toInt()
                }
                11 -> {
                    disableSsai = booleanAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("disableSsai", "disableSsai", reader)
                    // A present value clears its default bit in `mask`.
                    mask = mask and 0xFFFFF7FF.toInt()
                }
            }
        }
        // Closes the object before any required-property check, so those errors are reported only
        // after the full object has been read.
        reader.endObject()

        // Worked example: if all eight defaulted names appear, bits 4 to 11 (0xFF0) are cleared
        // from -1, leaving 0xFFFFF00F. In that case drmType and delivery were both set non-null,
        // so the casts below hold. If only drmType is missing, bit 4 stays set and the mask is
        // 0xFFFFF01F, so the else branch runs and the Widevine default applies.
        if (mask == 0xFFFFF00F.toInt()) {
            // Every property with a default value was present.
            return PlatformAsset(
                mediaID = mediaID ?: throw Util.missingProperty("mediaID", "mediaID", reader),
                mediaType = mediaType ?: throw Util.missingProperty("mediaType", "mediaType", reader),
                consumptionType = consumptionType ?: throw Util.missingProperty("consumptionType",
                    "consumptionType", reader),
                catalogType = catalogType ?: throw Util.missingProperty("catalogType",
                    "catalogType", reader),
                drmType = drmType as DrmType,
                delivery = delivery as Delivery,
                quality = quality,
                playbackMode = playbackMode,
                eventId = eventId,
                startTime = startTime,
                endTime = endTime,
                disableSsai = disableSsai!!,
            )
        } else {
            // Reflection constructor call so missing properties take their default values.
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<PlatformAsset> = this.constructorRef
                ?: PlatformAsset::class.java.getDeclaredConstructor(
                    String::class.java,
                    MediaType::class.java,
                    ConsumptionType::class.java,
                    String::class.java,
                    DrmType::class.java,
                    Delivery::class.java,
                    Quality::class.java,
                    PlaybackMode::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    Boolean::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                ).also { this.constructorRef = it }

            // Fourteen slots: the twelve properties in parameter order, then the mask, then the
            // marker argument, passed as null.
            val args = arrayOfNulls<Any?>(14)
            // Required properties are checked here as well, so a missing one throws before the
            // constructor is invoked.
            args[0] = mediaID ?: throw Util.missingProperty("mediaID", "mediaID", reader)
            args[1] = mediaType ?: throw Util.missingProperty("mediaType", "mediaType", reader)
            args[2] = consumptionType ?: throw Util.missingProperty("consumptionType",
                "consumptionType", reader)
            args[3] = catalogType ?: throw Util.missingProperty("catalogType", "catalogType",
                reader)
            // Defaulted slots may still hold null or the initial false. The constructor ignores
            // each slot whose mask bit is still set and uses the declared default instead.
            args[4] = drmType
            args[5] = delivery
            args[6] = quality
            args[7] = playbackMode
            args[8] = eventId
            args[9] = startTime
            args[10] = endTime
            args[11] = disableSsai
            args[12] = mask
            args[13] = null

            // Reflection wraps any exception thrown inside the constructor in
            // InvocationTargetException.
            return localConstructor.newInstance(*args)
        }
    }

    /**
     * Writes all twelve names in declaration order. Moshi's JsonWriter drops a name followed by a
     * null value unless serializeNulls is on, so null properties may not appear in the output.
     */
    override fun toJson(writer: JsonWriter, value: PlatformAsset?) {
        // A null top-level value is rejected; callers that must write null wrap this adapter with
        // nullSafe().
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("mediaID")
        stringAdapter.toJson(writer, value.mediaID)
        writer.name("mediaType")
        mediaTypeAdapter.toJson(writer, value.mediaType)
        writer.name("consumptionType")
        consumptionTypeAdapter.toJson(writer, value.consumptionType)
        writer.name("catalogType")
        stringAdapter.toJson(writer, value.catalogType)
        writer.name("drmType")
        drmTypeAdapter.toJson(writer, value.drmType)
        writer.name("delivery")
        deliveryAdapter.toJson(writer, value.delivery)
        writer.name("quality")
        nullableQualityAdapter.toJson(writer, value.quality)
        writer.name("playbackMode")
        nullablePlaybackModeAdapter.toJson(writer, value.playbackMode)
        writer.name("eventId")
        nullableStringAdapter.toJson(writer, value.eventId)
        writer.name("startTime")
        nullableStringAdapter.toJson(writer, value.startTime)
        writer.name("endTime")
        nullableStringAdapter.toJson(writer, value.endTime)
        writer.name("disableSsai")
        booleanAdapter.toJson(writer, value.disableSsai)
        writer.endObject()
    }
}
