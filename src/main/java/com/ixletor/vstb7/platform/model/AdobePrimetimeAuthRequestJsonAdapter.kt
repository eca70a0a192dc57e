/*
 * Reads and writes AdobePrimetimeAuthRequest as a JSON object with keys deviceId and deviceInfo,
 * both required strings, sharing one String adapter. fromJson collects values in nullable locals
 * while scanning keys in any order, skipping unknown ones. It builds the request only after
 * endObject and throws if either key was null or absent. toJson writes the two keys in a fixed
 * order and rejects a null value.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class AdobePrimetimeAuthRequestJsonAdapter(moshi: Moshi) : JsonAdapter<AdobePrimetimeAuthRequest>() {

  /**
   * Position gives the selectName index: deviceId is 0 and deviceInfo is 1.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("deviceId",
      "deviceInfo")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
      emptySet(), "deviceId")

  override fun toString(): kotlin.String = buildString(47) {
      append("GeneratedJsonAdapter(").append("AdobePrimetimeAuthRequest").append(')')
  }

  override fun fromJson(reader: JsonReader): AdobePrimetimeAuthRequest {
    var deviceId: String? = null
    var deviceInfo: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> deviceId = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("deviceId", "deviceId", reader)
        1 -> deviceInfo = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("deviceInfo", "deviceInfo", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // An unmatched key such as "extra" has both its name and its value consumed, so the loop
          // resumes at the next key.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return AdobePrimetimeAuthRequest(
        deviceId = deviceId ?: throw Util.missingProperty("deviceId", "deviceId",
            reader),
        deviceInfo = deviceInfo ?: throw Util.missingProperty("deviceInfo", "deviceInfo",
            reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: AdobePrimetimeAuthRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("deviceId")
    stringAdapter.toJson(writer, value_.deviceId)
    writer.name("deviceInfo")
    stringAdapter.toJson(writer, value_.deviceInfo)
    writer.endObject()
  }
}
