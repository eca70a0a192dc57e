/*
 * Converts DeviceRegistrationRequest to and from a JSON object with keys UniqueId and
 * castDeviceId. Reading walks the object once and matches each key against a prebuilt options
 * table. Values are held in locals, and the request is built only after the object closes, so a
 * missing UniqueId fails at that point. Writing emits both fields in a fixed order.
 */
package com.ixletor.vstb7.platform.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class DeviceRegistrationRequestJsonAdapter(moshi: Moshi) : JsonAdapter<DeviceRegistrationRequest>() {

  /**
   * Position in this list fixes the branch numbers in fromJson: UniqueId is 0 and castDeviceId is
   * 1.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("UniqueId",
      "castDeviceId")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
      emptySet(), "deviceID")

  /**
   * Same String lookup, typed to allow null, so a JSON null for the optional castDeviceId reads as
   * null rather than throwing.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "proxyDeviceID")

  override fun toString(): kotlin.String = buildString(47) {
      append("GeneratedJsonAdapter(").append("DeviceRegistrationRequest").append(')') }

  override fun fromJson(reader: JsonReader): DeviceRegistrationRequest {
    var deviceID: String? = null
    var proxyDeviceID: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A JSON null for UniqueId throws here, before the later missing-property check is
        // reached.
        0 -> deviceID = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("deviceID", "UniqueId", reader)
        // A null or absent castDeviceId both leave proxyDeviceID null.
        1 -> proxyDeviceID = nullableStringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // An object such as {"castDeviceId":"x"} leaves deviceID null after the loop, so construction
    // throws a missing-property error.
    return DeviceRegistrationRequest(
        deviceID = deviceID ?: throw Util.missingProperty("deviceID", "UniqueId", reader),
        proxyDeviceID = proxyDeviceID)
  }

  override fun toJson(writer: JsonWriter, value_: DeviceRegistrationRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("UniqueId")
    stringAdapter.toJson(writer, value_.deviceID)
    writer.name("castDeviceId")
    nullableStringAdapter.toJson(writer, value_.proxyDeviceID)
    writer.endObject()
  }
}
