/*
 * Converts CastAsset to and from JSON objects with Moshi, handing each property to a child adapter
 * obtained from the Moshi instance at construction. fromJson reads the fields in any order into
 * locals, skips unknown names and records in a bit mask which optional maps appeared. It then
 * builds the result with the plain constructor, or with a cached reflected constructor that lets
 * Kotlin fill in defaults for absent maps. toJson writes all five names in declaration order.
 */
package com.ixletor.vstb7.cast.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class CastAssetJsonAdapter(
    moshi: Moshi
) : JsonAdapter<CastAsset>() {
    /**
     * Looked up on the first fromJson call that needs it and reused afterwards; volatile so a
     * value stored by one thread is visible to others.
     */
    @Volatile
    private var constructorRef: Constructor<CastAsset>? = null

    /**
     * The order of these names fixes the indexes selectName returns in fromJson: 0 for
     * userAuthToken through 4 for videoAnalyticsData, and -1 for any other name.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("userAuthToken",
            "platformAsset", "headers", "flAnalyticsData", "videoAnalyticsData")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "userAuthToken")

    private val castPlatformAssetAdapter: JsonAdapter<CastPlatformAsset> =
            moshi.adapter(CastPlatformAsset::class.java, emptySet(), "platformAsset")

    private val nullableMapOfStringStringAdapter: JsonAdapter<Map<String, String>?> =
            moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
            String::class.java), emptySet(), "headers")

    /**
     * Shared by flAnalyticsData and videoAnalyticsData, since both have the same map type.
     */
    private val nullableMapOfStringAnyAdapter: JsonAdapter<Map<String, Any>?> =
            moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
            Any::class.java), emptySet(), "flAnalyticsData")

    override fun toString(): String {
        val stringBuilder = StringBuilder(31)
        stringBuilder.append("GeneratedJsonAdapter(CastAsset)")
        return stringBuilder.toString()
    }

    override fun fromJson(reader: JsonReader): CastAsset {
        // A cleared bit marks an optional property that was present in the JSON
        var mask0 = -1
        reader.beginObject()
        var userAuthToken: String? = null
        var platformAsset: CastPlatformAsset? = null
        var headers: Map<String, String>? = null
        var flAnalyticsData: Map<String, Any>? = null
        var videoAnalyticsData: Map<String, Any>? = null

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    userAuthToken = stringAdapter.fromJson(reader)
                    // A JSON null for a required property fails here with unexpectedNull, which is
                    // a different error from the missingProperty raised after the loop when the
                    // name never appears.
                    if (userAuthToken == null) {
                        throw Util.unexpectedNull("userAuthToken", "userAuthToken", reader)
                    }

                }
                1 -> platformAsset = castPlatformAssetAdapter.fromJson(reader) ?: throw Util.unexpectedNull("platformAsset", "platformAsset",
                        reader)
                // headers
                2 -> {
                    headers = nullableMapOfStringStringAdapter.fromJson(reader)
                    // Clears bit 2 (value 4) even when the JSON value is null, so an explicit null
                    // counts as present.
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                // flAnalyticsData
                3 -> {
                    flAnalyticsData = nullableMapOfStringAnyAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                // videoAnalyticsData
                4 -> {
                    videoAnalyticsData = nullableMapOfStringAnyAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xffffffe3 is -1 with bits 2, 3 and 4 cleared, meaning all three optional maps were
        // present, so the plain constructor can take every value directly.
        if (mask0 == 0xffffffe3.toInt()) {
            if (userAuthToken == null) {
                throw Util.missingProperty("userAuthToken", "userAuthToken", reader)
            } else if (platformAsset == null) {
                throw Util.missingProperty("platformAsset", "platformAsset", reader)
            } else {
                return CastAsset(userAuthToken, platformAsset, headers, flAnalyticsData, videoAnalyticsData)
            }
        } else {
            // Here at least one optional map was absent. The Kotlin defaults constructor takes the
            // mask as its int argument, and each bit still set makes that parameter use its
            // declared default. Example: JSON with only userAuthToken, platformAsset and headers
            // leaves mask0 at 0xfffffffb, so bits 3 and 4 stay set and both analytics maps default
            // to null.
            val localConstructor: Constructor<CastAsset> = this.constructorRef
                    ?: CastAsset::class.java.getDeclaredConstructor(String::class.java, CastPlatformAsset::class.java, Map::class.java,
                    Map::class.java, Map::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                    this.constructorRef = it
            }
            // Required properties are checked here too, userAuthToken first, so when both are
            // absent only userAuthToken is reported; the trailing null fills the marker parameter.
            return localConstructor.newInstance(
                    userAuthToken ?: throw Util.missingProperty("userAuthToken", "userAuthToken", reader),
                    platformAsset ?: throw Util.missingProperty("platformAsset", "platformAsset", reader),
                    headers,
                    flAnalyticsData, videoAnalyticsData, mask0,
                    null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: CastAsset?) {
        if (value_ == null) {
            // Null is rejected rather than written as a JSON null.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        } else {
            writer.beginObject()
            writer.name("userAuthToken")
            stringAdapter.toJson(writer, value_.userAuthToken)
            writer.name("platformAsset")
            castPlatformAssetAdapter.toJson(writer, value_.platformAsset)
            writer.name("headers")
            nullableMapOfStringStringAdapter.toJson(writer, value_.headers)
            writer.name("flAnalyticsData")
            nullableMapOfStringAnyAdapter.toJson(writer, value_.flAnalyticsData)
            writer.name("videoAnalyticsData")
            nullableMapOfStringAnyAdapter.toJson(writer, value_.videoAnalyticsData)
            writer.endObject()
        }
    }
}
