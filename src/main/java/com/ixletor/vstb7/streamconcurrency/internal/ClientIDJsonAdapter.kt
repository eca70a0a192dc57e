/*
 * Reads and writes ClientID as a JSON object with one deviceId string field, and passes the string
 * itself to a Moshi String adapter. fromJson matches each name against the options table and keeps
 * the last deviceId it reads. It skips unknown keys and throws when deviceId is null or absent.
 * toJson throws on a null value.
 */
package com.ixletor.vstb7.streamconcurrency.internal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class ClientIDJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<ClientID>() {
  private val options: JsonReader.Options = JsonReader.Options.of("deviceId")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "id")

  public override fun fromJson(reader: JsonReader): ClientID {
    var id: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns 0 for deviceId and -1 for any other name, so {"deviceId":"a","x":1}
      // still yields ClientID("a").
      when (reader.selectName(options)) {
        0 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "deviceId",
            reader)
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return ClientID(
        id = id ?: throw Util.missingProperty("id", "deviceId", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value_: ClientID?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("deviceId")
    stringAdapter.toJson(writer, value_.id)
    writer.endObject()
  }

  public override fun toString(): String = buildString(30) {
      append("GeneratedJsonAdapter(").append("ClientID").append(')')
    }
}
