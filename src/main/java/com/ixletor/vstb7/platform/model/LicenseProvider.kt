/*
 * Holds a license provider name and version, both required strings.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LicenseProvider(
    @Json(name = "provider") val provider: String,
    @Json(name = "version") val version: String
)
