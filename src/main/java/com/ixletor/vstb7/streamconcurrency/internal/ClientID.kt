/*
 * Request body for a stream put, written to JSON with its id under the key deviceId.
 */
package com.ixletor.vstb7.streamconcurrency.internal

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal class ClientID(
    @Json(name = "deviceId")
    val id: String,
)
