/*
 * Reads and writes UserAuthorizationData as JSON with a single required string field, accessToken.
 * It matches the field by name and skips unknown names along with their values. It rejects an
 * explicit null token and a missing token with Moshi errors, and refuses to write a null value.
 */
package com.ixletor.vstb7.platform

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class UserAuthorizationDataJsonAdapter(
  moshi: Moshi
) : JsonAdapter<UserAuthorizationData>() {

  private val options: JsonReader.Options = JsonReader.Options.of("accessToken")

  private val stringAdapter: JsonAdapter<String> =
      moshi.adapter(String::class.java, emptySet(), "accessToken")

  override fun toString(): String = buildString(43) {
    append("GeneratedJsonAdapter(").append("UserAuthorizationData").append(')')
  }

  override fun fromJson(reader: JsonReader): UserAuthorizationData {
    var accessToken: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns 0 for "accessToken" and -1 for any other name; if the key repeats, the
      // last value wins.
      when (reader.selectName(options)) {
        0 -> accessToken = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("accessToken", "accessToken", reader)
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A token that never appeared leaves accessToken null, so missingProperty is thrown here,
    // after the whole object has been read.
    return UserAuthorizationData(
        accessToken = accessToken ?: throw Util.missingProperty("accessToken", "accessToken",
            reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: UserAuthorizationData?) {
    // Null values must go through a nullSafe() wrapper; this adapter writes only non-null
    // instances.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("accessToken")
    stringAdapter.toJson(writer, value_.accessToken)
    writer.endObject()
  }
}
