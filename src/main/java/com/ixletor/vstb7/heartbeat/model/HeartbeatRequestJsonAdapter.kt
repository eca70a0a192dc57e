/*
 * Converts HeartbeatRequest to and from a JSON object keyed deviceId, itemId and offset, where
 * offset carries offsetMs. toJson writes the three keys in a fixed order. fromJson reads them in
 * any order, skips unknown keys and records in mask0 whether offset was seen. If offset was seen,
 * the primary constructor is called; otherwise a reflectively found defaults constructor, cached
 * in constructorRef, gets the mask so offsetMs takes its declared default.
 */
package com.ixletor.vstb7.heartbeat.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * JSON Serializer and Deserializer for object [HeartbeatRequest]
 */
public class HeartbeatRequestJsonAdapter(
    moshi: Moshi
) : JsonAdapter<HeartbeatRequest>() {
    /**
     * selectName returns the index of a matched key in this order, and the branches 0 to 2 in
     * fromJson rely on it.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("deviceId",
        "itemId", "offset")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "deviceId")

    private val nullableLongAdapter: JsonAdapter<Long?> =
        moshi.adapter(Long::class.javaObjectType, emptySet(), "offsetMs")

    /**
     * Set on the first read that lacks offset and reused afterwards; concurrent first reads may
     * each look it up.
     */
    @Volatile
    private var constructorRef: Constructor<HeartbeatRequest>? = null

    override fun toJson(writer: JsonWriter, value_: HeartbeatRequest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("deviceId")
        stringAdapter.toJson(writer, value_.deviceId)
        writer.name("itemId")
        stringAdapter.toJson(writer, value_.itemId)
        writer.name("offset")
        nullableLongAdapter.toJson(writer, value_.offsetMs)
        writer.endObject()
    }

    override fun fromJson(reader: JsonReader): HeartbeatRequest {
        var deviceId: String? = null
        var itemId: String? = null
        var offsetMs: Long? = null
        // All bits start set, and reading offset clears bit 2. So 0xFFFFFFFB afterwards means
        // offset was present, even when its value was JSON null.
        var mask0: Int = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    deviceId = stringAdapter.fromJson(reader)
                    // A JSON null for a required string fails here, while an absent key fails
                    // later through missingProperty.
                    if (deviceId == null) {
                        throw Util.unexpectedNull("deviceId", "deviceId", reader)
                    }
                }
                1 -> {
                    itemId = stringAdapter.fromJson(reader)
                    if (itemId == null) {
                        throw Util.unexpectedNull("itemId", "itemId", reader)
                    }
                }
                2 -> {
                    offsetMs = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFFFFB.toInt()
                }
            }
        }
        reader.endObject()
        if (mask0 == 0xFFFFFFFB.toInt()) {
            return HeartbeatRequest(
                deviceId = deviceId ?: throw Util.missingProperty("deviceId", "deviceId", reader),
                itemId = itemId ?: throw Util.missingProperty("itemId", "itemId", reader),
                offsetMs = offsetMs)
        } else {
            // Reached only when offset was absent. Bit 2, still set in the mask, tells the
            // defaults constructor to ignore the null offsetMs passed and use the default. The
            // trailing null fills the marker parameter.
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<HeartbeatRequest> = this.constructorRef
                ?: HeartbeatRequest::class.java.getDeclaredConstructor(String::class.java, String::class.java, Long::class.javaObjectType,
                Integer.TYPE,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            return localConstructor.newInstance(
                deviceId ?: throw Util.missingProperty("deviceId", "deviceId", reader), 
                itemId ?: throw Util.missingProperty("itemId", "itemId", reader), 
                offsetMs,
                mask0, 
                null)
        }
    }

    override fun toString(): String {
        // Capacity 38 is the exact length of GeneratedJsonAdapter(HeartbeatRequest): 21 + 16 + 1.
        val sb = StringBuilder(38)
        sb.append("GeneratedJsonAdapter(").append("HeartbeatRequest").append(')')
        return sb.toString()
    }
}
