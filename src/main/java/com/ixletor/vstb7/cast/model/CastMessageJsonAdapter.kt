/*
 * Converts CastMessage to and from JSON objects with Moshi. The name, type and origin go to
 * adapters for their own types, and the payload goes to Moshi's adapter for Any. fromJson accepts
 * the four properties in any order and ignores unknown names, but requires every one of them to be
 * present and non-null. toJson writes all four in declaration order.
 */
package com.ixletor.vstb7.cast.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class CastMessageJsonAdapter(
    moshi: Moshi
) : JsonAdapter<CastMessage>() {
    /**
     * selectName returns 0 to 3 in this order, or -1 for any other name.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("messageName", "messageType",
            "messageOrigin", "message")

    private val messageNameAdapter: JsonAdapter<MessageName> =
            moshi.adapter(MessageName::class.java, emptySet(), "messageName")

    private val messageTypeAdapter: JsonAdapter<MessageType> =
            moshi.adapter(MessageType::class.java, emptySet(), "messageType")

    private val messageOriginAdapter: JsonAdapter<MessageOrigin> =
            moshi.adapter(MessageOrigin::class.java, emptySet(), "messageOrigin")

    /**
     * When reading, this gives the plain structure Moshi builds for the JSON value, such as maps,
     * lists, strings, doubles or booleans. When writing, it picks its output from the payload's
     * runtime class.
     */
    private val anyAdapter: JsonAdapter<Any> = moshi.adapter(Any::class.java, emptySet(), "message")

    override fun toString(): String {
        // Capacity 33 is the exact length of the label appended next.
        val stringBuilder = StringBuilder(33)
        stringBuilder.append("GeneratedJsonAdapter(CastMessage)")
        return stringBuilder.toString()
    }

    override fun fromJson(reader: JsonReader): CastMessage {
        reader.beginObject()
        var messageName: MessageName? = null
        var messageType: MessageType? = null
        var messageOrigin: MessageOrigin? = null
        var message: Any? = null

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    messageName = messageNameAdapter.fromJson(reader)
                    // A JSON null is rejected here with unexpectedNull. An absent name is caught
                    // after the loop with missingProperty instead, and the same split applies to
                    // each property.
                    if (messageName == null) {
                        throw Util.unexpectedNull("messageName", "messageName", reader)
                    }

                }
                1 -> {
                    messageType = messageTypeAdapter.fromJson(reader)
                    if (messageType == null) {
                        throw Util.unexpectedNull("messageType", "messageType", reader)
                    }

                }
                2 -> {
                    messageOrigin = messageOriginAdapter.fromJson(reader)
                    if (messageOrigin == null) {
                        throw Util.unexpectedNull("messageOrigin", "messageOrigin", reader)
                    }

                }
                3 -> {
                    message = anyAdapter.fromJson(reader)
                    // The payload may be any JSON value except null.
                    if (message == null) {
                        throw Util.unexpectedNull("message", "message", reader)
                    }

                }
                -1 -> {
                    // Skips both the unknown name and its whole value, nested objects included.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Checks run in declaration order and only the first absent property is reported. For
        // example, an object carrying only messageType and message fails on messageName even
        // though messageOrigin is also missing.
        if (messageName == null) {
            throw Util.missingProperty("messageName", "messageName", reader)
        } else if (messageType == null) {
            throw Util.missingProperty("messageType", "messageType", reader)
        } else if (messageOrigin == null) {
            throw Util.missingProperty("messageOrigin", "messageOrigin", reader)
        } else if (message != null) {
            return CastMessage(messageName, messageType, messageOrigin, message)
        } else {
            throw Util.missingProperty("message", "message", reader)
        }
    }

    override fun toJson(writer: JsonWriter, value_: CastMessage?) {
        if (value_ == null) {
            // A null message throws here instead of being written as a JSON null.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        } else {
            writer.beginObject()
            writer.name("messageName")
            messageNameAdapter.toJson(writer, value_.messageName)
            writer.name("messageType")
            messageTypeAdapter.toJson(writer, value_.messageType)
            writer.name("messageOrigin")
            messageOriginAdapter.toJson(writer, value_.messageOrigin)
            writer.name("message")
            anyAdapter.toJson(writer, value_.message)
            writer.endObject()
        }
    }
}
