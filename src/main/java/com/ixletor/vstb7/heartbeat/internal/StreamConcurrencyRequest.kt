/*
 * JSON body naming the device, serialized by Moshi under the key deviceId.
 */
package com.ixletor.vstb7.heartbeat.internal

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class StreamConcurrencyRequest(

        @param:Json(name = "deviceId") val deviceId: String
)
