/*
 * Registration payload: required deviceID written as UniqueId, nullable proxyDeviceID written as
 * castDeviceId.
 */
package com.ixletor.vstb7.platform.internal.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class DeviceRegistrationRequest(
    @Json(name = "UniqueId") val deviceID: String,
    @Json(name = "castDeviceId") val proxyDeviceID: String?
)
