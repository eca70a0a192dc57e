/*
 * Converts DeviceRegistrationMessage to and from a three-field JSON object, using one String
 * adapter and one PlatformClient adapter taken from Moshi at construction. Reading stores each
 * field in a nullable local and builds the message only after the object closes. Writing emits the
 * fields in a fixed order.
 */
package com.ixletor.vstb7.cast.model

import com.ixletor.vstb7.platform.PlatformClient
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class DeviceRegistrationMessageJsonAdapter(moshi: Moshi) :
  JsonAdapter<DeviceRegistrationMessage>() {
  /**
   * The position of each name here is the branch number selectName returns below, so reordering
   * these strings changes which field a key fills.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("userAuthToken",
      "platformClient", "proxyPlatformClient")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "userAuthToken")

  /**
   * Serves both platformClient and proxyPlatformClient, since they share a type.
   */
  private val platformClientAdapter: JsonAdapter<PlatformClient> =
      moshi.adapter(PlatformClient::class.java, emptySet(), "platformClient")

  override fun toString(): String = buildString(47) {
    append("GeneratedJsonAdapter(").append("DeviceRegistrationMessage")
        .append(')')
  }

  override fun fromJson(reader: JsonReader): DeviceRegistrationMessage {
    var userAuthToken: String? = null
    var platformClient: PlatformClient? = null
    var proxyPlatformClient: PlatformClient? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // A key seen twice overwrites the earlier value, and an explicit JSON null for any field
      // throws at once instead of leaving it unset.
      when (reader.selectName(options)) {
        0 -> userAuthToken = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("userAuthToken", "userAuthToken", reader)
        1 -> platformClient = platformClientAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("platformClient", "platformClient", reader)
        2 -> proxyPlatformClient = platformClientAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("proxyPlatformClient", "proxyPlatformClient", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A key absent from the object leaves its local null, which throws a missing-property error
    // here, so all three fields are required.
    return DeviceRegistrationMessage(
        userAuthToken = userAuthToken ?: throw Util.missingProperty("userAuthToken",
            "userAuthToken", reader),
        platformClient = platformClient ?: throw Util.missingProperty("platformClient",
            "platformClient", reader),
        proxyPlatformClient = proxyPlatformClient ?: throw
        Util.missingProperty("proxyPlatformClient", "proxyPlatformClient", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: DeviceRegistrationMessage?) {
    // A null message is rejected rather than written as JSON null.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("userAuthToken")
    stringAdapter.toJson(writer, value_.userAuthToken)
    writer.name("platformClient")
    platformClientAdapter.toJson(writer, value_.platformClient)
    writer.name("proxyPlatformClient")
    platformClientAdapter.toJson(writer, value_.proxyPlatformClient)
    writer.endObject()
  }
}
