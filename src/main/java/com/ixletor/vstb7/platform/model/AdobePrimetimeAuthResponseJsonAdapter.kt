/*
 * Maps AdobePrimetimeAuthResponse to and from a JSON object whose only recognized key is token.
 * fromJson accepts token anywhere among other keys, which are skipped, and fails if token is null
 * or missing. toJson writes just the token key and rejects a null value.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class AdobePrimetimeAuthResponseJsonAdapter(moshi: Moshi) : JsonAdapter<AdobePrimetimeAuthResponse>() {

  private val options: JsonReader.Options = JsonReader.Options.of("token")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
      emptySet(), "token")

  override fun toString(): kotlin.String = buildString(48) {
      append("GeneratedJsonAdapter(").append("AdobePrimetimeAuthResponse").append(')')
  }

  override fun fromJson(reader: JsonReader): AdobePrimetimeAuthResponse {
    var token: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A JSON null token throws at once, while an object like {"other":1} passes the loop and
        // throws at construction.
        0 -> token = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("token", "token", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return AdobePrimetimeAuthResponse(
        token = token ?: throw Util.missingProperty("token", "token", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: AdobePrimetimeAuthResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("token")
    stringAdapter.toJson(writer, value_.token)
    writer.endObject()
  }
}
