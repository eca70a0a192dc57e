/*
 * Reads and writes LicenseProvider as a JSON object with the two string keys provider and version,
 * using one String adapter for both.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class LicenseProviderJsonAdapter : JsonAdapter<LicenseProvider> {
  /**
   * selectName returns 0 for provider and 1 for version, which matches the when branches below.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("provider", "version")

  private val stringAdapter: JsonAdapter<String>

  public constructor(moshi: Moshi) : super() {
    this.stringAdapter = moshi.adapter(String::class.java, emptySet(), "provider")
  }

  override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("LicenseProvider").append(')') }

  override fun fromJson(reader: JsonReader): LicenseProvider {
    reader.beginObject()
    var provider: String? = null
    var version: String? = null
    // Unknown keys are skipped, and a repeated key keeps its last value.
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // An explicit JSON null fails here with unexpectedNull rather than being stored.
          provider = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("provider",
              "provider", reader)
        }
        1 -> {
          version = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("version",
              "version", reader)
        }
      }
    }
    reader.endObject()
    // Both keys are required. provider is checked first, so when both are missing the error names
    // provider.
    return if (provider == null) {
      throw Util.missingProperty("provider", "provider", reader)
    } else if (version == null) {
      throw Util.missingProperty("version", "version", reader)
    } else {
      LicenseProvider(
        provider = provider,
        version = version
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: LicenseProvider?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }

    // The key order here is fixed, while fromJson accepts the keys in any order.
    writer.beginObject()
    writer.name("provider")
    stringAdapter.toJson(writer, value_.provider)
    writer.name("version")
    stringAdapter.toJson(writer, value_.version)
    writer.endObject()
  }
}
