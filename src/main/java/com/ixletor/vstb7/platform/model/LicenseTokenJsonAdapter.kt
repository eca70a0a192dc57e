/*
 * Converts LicenseToken objects to and from JSON objects with three string properties: type, name
 * and value. fromJson reads the properties in any order into local variables and skips unknown
 * names. It builds the token only after the closing brace, so a missing or null property throws an
 * exception that names both the Kotlin property and the JSON name. toJson writes the three
 * properties back in a fixed order and passes each string to a single string adapter taken from
 * the Moshi instance.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class LicenseTokenJsonAdapter(moshi: Moshi) : JsonAdapter<LicenseToken>() {
    /**
     * selectName returns the index of the matching name: 0 for type, 1 for name and 2 for value.
     * Any other name gives -1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("type", "name", "value")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "type")

    override fun fromJson(reader: JsonReader): LicenseToken {
        var type: String? = null
        var name: String? = null
        var value_: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null is rejected here at once, while an absent property is caught only
                // after the loop.
                0 -> type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "type", "type", reader)
                1 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "name", "name", reader)
                2 -> value_ = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "value__", "value", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                else -> {
                    // Unreachable.
                }
            }
        }
        reader.endObject()
        return LicenseToken(
            type = type ?: throw Util.missingProperty("type", "type", reader),
            name = name ?: throw Util.missingProperty("name", "name", reader),
            value = value_ ?: throw Util.missingProperty("value__", "value", reader)
        )
    }
    override fun toJson(writer: JsonWriter, value_: LicenseToken?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("type")
        stringAdapter.toJson(writer, value_.type)
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)
        writer.name("value")
        stringAdapter.toJson(writer, value_.value)
        writer.endObject()
    }
    override fun toString(): String = "GeneratedJsonAdapter(LicenseToken)"
}
