/*
 * Reads and writes a StreamConcurrencyRequest as a JSON object holding a single deviceId string,
 * using Moshi's streaming reader and writer.
 */
package com.ixletor.vstb7.heartbeat.internal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.util.Objects

internal class StreamConcurrencyRequestJsonAdapter(moshi: Moshi) : JsonAdapter<StreamConcurrencyRequest>() {

    /**
     * selectName returns index 0 for deviceId and -1 for any other key.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("deviceId")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "deviceId")

    override fun fromJson(reader: JsonReader): StreamConcurrencyRequest {
        var deviceId: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit JSON null for deviceId fails here, with the property name in the
                    // error.
                    deviceId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceId", "deviceId", reader)
                }
                -1 -> {
                    // Unknown keys are skipped along with their values, so extra fields are
                    // tolerated.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A missing deviceId throws; if the key appears twice, the last value wins.
        return StreamConcurrencyRequest(deviceId ?: throw Util.missingProperty("deviceId", "deviceId", reader))
    }

    override fun toJson(writer: JsonWriter, value_: StreamConcurrencyRequest?) {
        // A null value is rejected; wrapping the adapter with nullSafe() writes nulls instead.
        Objects.requireNonNull<StreamConcurrencyRequest>(value_, "value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("deviceId")
        stringAdapter.toJson(writer, value_!!.deviceId)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(" + "StreamConcurrencyRequest" + ')'
    }
}
