/*
 * Converts LicenseRefreshRequest to and from a JSON object whose seven keys match the property
 * names. Reading matches each name against a fixed options table and keeps each value in a
 * nullable local. The object is built only after it has closed and every key has been seen.
 * Writing emits all seven fields in declaration order through three delegate adapters taken from
 * the Moshi instance.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * ```
 * data class LicenseRefreshRequest(
 *   val deviceName: String,
 *   val deviceId: String,
 *   val contentId: String,
 *   val drm: DrmType,
 *   val delivery: Delivery,
 *   val licenseUrl: String,
 *   val licenseRefreshToken: String
 * )
 * ```
 * @see [LicenseRefreshRequest]
 */
class LicenseRefreshRequestJsonAdapter(moshi: Moshi) : JsonAdapter<LicenseRefreshRequest>() {
  /**
   * Order matters: selectName returns a key's position in this list, and the when branches in
   * fromJson use 0 to 6 in the same order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of(
    "deviceName",
    "deviceId",
    "contentId",
    "drm",
    "delivery",
    "licenseUrl",
    "licenseRefreshToken"
  )

  /**
   * Shared by deviceName, deviceId, contentId, licenseUrl and licenseRefreshToken for both reading
   * and writing.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "deviceName")
  private val drmTypeAdapter: JsonAdapter<DrmType> = moshi.adapter<DrmType>(DrmType::class.java,
      emptySet(), "drm")
  private val deliveryAdapter: JsonAdapter<Delivery> = moshi.adapter<Delivery>(Delivery::class.java,
      emptySet(), "delivery")



  override fun toString(): String {
    // Capacity 43 is the exact label length: 21 characters of "GeneratedJsonAdapter(", 21 of
    // "LicenseRefreshRequest" and 1 for the closing parenthesis.
    return buildString(43) {
      append("GeneratedJsonAdapter(").append("LicenseRefreshRequest").append(')')
    }
  }

  override fun fromJson(reader: JsonReader): LicenseRefreshRequest {
    // Each local stays null until its key is read, which is how a missing key is detected after
    // the loop; a repeated key simply overwrites the earlier value.
    var deviceName: String? = null
    var deviceId: String? = null
    var contentId: String? = null
    var drm: DrmType? = null
    var delivery: Delivery? = null
    var licenseUrl: String? = null
    var licenseRefreshToken: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // An explicit JSON null is rejected at once with unexpectedNull, unlike an absent key,
          // which fails later with missingProperty.
          deviceName = stringAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("deviceName", "deviceName", reader)
        }

        1 -> {
          deviceId = stringAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("deviceId", "deviceId", reader)
        }

        2 -> {
          contentId = stringAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("contentId", "contentId", reader)
        }

        3 -> {
          drm = drmTypeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("drm", "drm", reader)
        }

        4 -> {
          delivery = deliveryAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("delivery", "delivery", reader)
        }

        5 -> {
          licenseUrl = stringAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("licenseUrl", "licenseUrl", reader)
        }

        6 -> {
          licenseRefreshToken = stringAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("licenseRefreshToken", "licenseRefreshToken", reader)
        }

        -1 -> {
          // Unknown keys are tolerated, but both name and value must be consumed so the reader
          // stays positioned on the next entry.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Arguments are checked in this order, so the first absent one is reported; for example, a
    // body lacking both drm and licenseUrl reports drm.
    return LicenseRefreshRequest(
        deviceName    = deviceName ?: throw Util.missingProperty("deviceName", "deviceName",
            reader),
        deviceId      = deviceId ?: throw Util.missingProperty("deviceId", "deviceId", reader),
        contentId     = contentId ?: throw Util.missingProperty("contentId", "contentId", reader),
        drm           = drm ?: throw Util.missingProperty("drm", "drm", reader),
        delivery      = delivery ?: throw Util.missingProperty("delivery", "delivery", reader),
        licenseUrl    = licenseUrl ?: throw Util.missingProperty("licenseUrl", "licenseUrl",
            reader),
        licenseRefreshToken = licenseRefreshToken ?: throw Util.missingProperty(
            "licenseRefreshToken", "licenseRefreshToken", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: LicenseRefreshRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Keys written here must stay spelled as in options so fromJson can read this output back.
    writer.beginObject()
    writer.name("deviceName")
    stringAdapter.toJson(writer, value_.deviceName)
    writer.name("deviceId")
    stringAdapter.toJson(writer, value_.deviceId)
    writer.name("contentId")
    stringAdapter.toJson(writer, value_.contentId)
    writer.name("drm")
    drmTypeAdapter.toJson(writer, value_.drm)
    writer.name("delivery")
    deliveryAdapter.toJson(writer, value_.delivery)
    writer.name("licenseUrl")
    stringAdapter.toJson(writer, value_.licenseUrl)
    writer.name("licenseRefreshToken")
    stringAdapter.toJson(writer, value_.licenseRefreshToken)
    writer.endObject()
  }
}
