/*
 * Converts LicenseRefreshResponse to and from a JSON object with one required string key,
 * licenseUrl. Any other keys are skipped while reading.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * ```
 * data class LicenseRefreshResponse(
 *   @Json(name = "licenseUrl")
 *   val licenseUrl: String
 * )
 * ```
 * @see [LicenseRefreshResponse]
 */
class LicenseRefreshResponseJsonAdapter(moshi: Moshi) : JsonAdapter<LicenseRefreshResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("licenseUrl")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "licenseUrl")



  override fun toString(): String {
    // Capacity 44 covers 21 characters of "GeneratedJsonAdapter(", 22 of "LicenseRefreshResponse"
    // and the closing parenthesis.
    return buildString(44) {
      append("GeneratedJsonAdapter(").append("LicenseRefreshResponse").append(')')
    }
  }

  override fun fromJson(reader: JsonReader): LicenseRefreshResponse {
    // Stays null unless licenseUrl appears. An explicit null value fails immediately, while an
    // absent key fails with missingProperty after the object closes.
    var licenseUrl: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          licenseUrl = stringAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("licenseUrl", "licenseUrl", reader)
        }

        -1 -> {
          // Extra keys are consumed, name and value both, and ignored, so they do not break
          // parsing.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return LicenseRefreshResponse(licenseUrl ?: throw Util.missingProperty("licenseUrl",
        "licenseUrl", reader))
  }

  override fun toJson(writer: JsonWriter, value_: LicenseRefreshResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Writes exactly one key, matching the name fromJson looks up.
    writer.beginObject()
    writer.name("licenseUrl")
    stringAdapter.toJson(writer, value_.licenseUrl)
    writer.endObject()
  }
}
