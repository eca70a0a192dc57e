/*
 * Converts a CastPlayerAdapter.CastAssetWrapper to and from a JSON object with a single
 * "castAsset" key, and hands the nested value to a CastAsset adapter taken from the supplied Moshi
 * instance. Writing always emits that one key, and reading insists on it, so the two directions
 * round-trip.
 */
package com.ixletor.vstb7.cast.internal

import com.ixletor.vstb7.cast.model.CastAsset
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class CastPlayerAdapter_CastAssetWrapperJsonAdapter(moshi: Moshi) :
    JsonAdapter<CastPlayerAdapter.CastAssetWrapper>() {
    /**
     * selectName maps "castAsset" to index 0 and any other name to -1, which drives the branches
     * in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("castAsset")

    private val castAssetAdapter: JsonAdapter<CastAsset> = moshi.adapter(CastAsset::class.java,
            emptySet(), "castAsset")

    override fun fromJson(reader: JsonReader): CastPlayerAdapter.CastAssetWrapper {
        var castAsset: CastAsset? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // If "castAsset" appears twice, the later value overwrites the earlier one.
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit JSON null fails here at once instead of reaching the
                    // missing-property check below.
                    castAsset = castAssetAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("castAsset", "castAsset", reader)
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The missing-key error is raised only after the whole object has been consumed, so a
        // reader positioned past it can still report an accurate path.
        return CastPlayerAdapter.CastAssetWrapper(
                castAsset = castAsset ?: throw Util.missingProperty("castAsset", "castAsset", reader)
        )
    }

    override fun toString(): String = buildString(56) {
            append("GeneratedJsonAdapter(").append("CastPlayerAdapter.CastAssetWrapper").append(')')
        }

    override fun toJson(writer: JsonWriter, value_: CastPlayerAdapter.CastAssetWrapper?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("castAsset")
        castAssetAdapter.toJson(writer, value_.castAsset)
        writer.endObject()
    }
}
