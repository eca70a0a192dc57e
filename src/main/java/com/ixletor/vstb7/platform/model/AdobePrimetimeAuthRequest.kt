/*
 * Request body pairing a device ID with device info, both required non-null strings.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AdobePrimetimeAuthRequest(

  @Json(name = "deviceId")
  val deviceId: String,

  @Json(name = "deviceInfo")
  val deviceInfo: String
)
