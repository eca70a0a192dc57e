/*
 * Reads and writes CastManager.PlatformClientData as a JSON object with the keys name and id, both
 * through one String adapter. On read, both keys must be present and non-null; toJson always
 * writes name and then id.
 */
package com.ixletor.vstb7.cast

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * [Moshi] generated [JsonAdapter] for [PlatformClientData]
 *
 */
class CastManager_PlatformClientDataJsonAdapter(moshi: Moshi) : JsonAdapter<CastManager.PlatformClientData>() {
    /**
     * Index 0 is name and index 1 is id, matching the when branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("name", "id")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "name")

    override fun toString(): String {
        return StringBuilder(52).append("GeneratedJsonAdapter(").append("CastManager.PlatformClientData")
            .append(')').toString()
    }

    /**
     * Unknown keys are skipped and a repeated key overwrites the earlier value. An explicit null
     * fails at once with unexpectedNull, and an absent key fails after endObject with
     * missingProperty; for example, an object holding only name fails with a missing id error.
     */
    override fun fromJson(reader: JsonReader): CastManager.PlatformClientData {
        reader.beginObject()
        var name: String? = null
        var id: String? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    name = stringAdapter.fromJson(reader)
                    if (name == null) {
                        throw Util.unexpectedNull("name", "name", reader)
                    }
                }
                1 -> {
                    id = stringAdapter.fromJson(reader)
                    if (id == null) {
                        throw Util.unexpectedNull("id", "id", reader)
                    }
                }
            }
        }
        reader.endObject()
        if (name == null) {
            throw Util.missingProperty("name", "name", reader)
        }
        if (id == null) {
            throw Util.missingProperty("id", "id", reader)
        }
        return CastManager.PlatformClientData(
            name = name,
            id = id
        )
    }

    /**
     * A null value throws; an adapter wrapped with nullSafe() writes null instead.
     */
    override fun toJson(writer: JsonWriter, value_: CastManager.PlatformClientData?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)
        writer.name("id")
        stringAdapter.toJson(writer, value_.id)
        writer.endObject()
    }
}
