/*
 * Moshi adapter between flat JSON objects and string-keyed maps. The JWT header and payload
 * builders call its toJson to render their claim maps.
 */
package com.ixletor.vstb7.jwt

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson

import okio.BufferedSource

/**
 * [JWTMapJsonAdapter] supports converting a Map to JSON serialized bytes
 * and vice versa, using Moshi
 */
class JWTMapJsonAdapter : JsonAdapter<Map<String, Any>>() {

    @FromJson
    override fun fromJson(reader: JsonReader): Map<String, Any> {
        val map = mutableMapOf<String, Any>()
        reader.beginObject()
        while (reader.hasNext()) {
            // readJsonValue gives null for a JSON null member, so such a member makes the !! throw
            // instead of being stored.
            map[reader.nextName()] = reader.readJsonValue()!!
        }
        reader.endObject()
        return map
    }

    @ToJson
    override fun toJson(writer: JsonWriter, entries: Map<String, Any>?) {
        writer.beginObject()
        entries?.entries?.forEach {
            writer.name(it.key)
            // Numbers and booleans stay JSON literals, so exp(5000) is stored as 5 and written 5,
            // not "5". A BufferedSource is written as raw JSON, and anything else becomes a string
            // via toString.
            when (val value = it.value) {
                is Number -> writer.value(value)
                is Boolean -> writer.value(value)
                is BufferedSource -> writer.value(value)
                else -> writer.value(value.toString())
            }
        }
        writer.endObject()
    }
}
