/*
 * Converts ClientRegistrationToken to and from a JSON object with the keys "secret", "expiry" and
 * "deviceId". fromJson accepts these keys in any order and skips unknown keys. It builds the token
 * only after the object closes, so an absent or null key raises an error that names both the
 * Kotlin property and the JSON key. toJson writes the three keys in a fixed order and rejects a
 * null token.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ClientRegistrationTokenJsonAdapter(moshi: Moshi) : JsonAdapter<ClientRegistrationToken>() {

    /**
     * The indexes 0, 1 and 2 here must stay in step with the branches of the when in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("secret", "expiry",
            "deviceId")

    /**
     * This one adapter serves both the secret key and the deviceId key.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            setOf(), "jwaSecret")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
            setOf(), "expireInSeconds")

    override fun toString(): String {
        return "GeneratedJsonAdapter(" + "ClientRegistrationToken" + ")"
    }

    override fun fromJson(reader: JsonReader): ClientRegistrationToken {
        var jwaSecret: String? = null
        var expireInSeconds: Long? = null
        var deviceID: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns the key's index in options, or -1 for any other key; for example,
            // "expiry" returns 1.
            when (reader.selectName(options)) {
                // A key that is present but holds a JSON null fails here, not at construction.
                0 -> jwaSecret = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("jwaSecret",
                        "secret", reader)
                1 -> expireInSeconds = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "expireInSeconds", "expiry", reader)
                2 -> deviceID = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceID",
                        "deviceId", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Presence is checked only after the whole object has been read, and a repeated key keeps
        // its last value.
        return ClientRegistrationToken(
                jwaSecret = jwaSecret ?: throw Util.missingProperty("jwaSecret", "secret", reader),
                expireInSeconds = expireInSeconds ?: throw Util.missingProperty("expireInSeconds",
                        "expiry", reader),
                deviceID = deviceID ?: throw Util.missingProperty("deviceID", "deviceId", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: ClientRegistrationToken?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("secret")
        stringAdapter.toJson(writer, value_.jwaSecret)
        writer.name("expiry")
        longAdapter.toJson(writer, value_.expireInSeconds)
        writer.name("deviceId")
        stringAdapter.toJson(writer, value_.deviceID)
        writer.endObject()
    }
}
