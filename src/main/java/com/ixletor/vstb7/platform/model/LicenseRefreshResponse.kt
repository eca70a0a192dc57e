/*
 * Response body holding a single licenseUrl string, read and written through
 * LicenseRefreshResponseJsonAdapter.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LicenseRefreshResponse(
    @Json(name = "licenseUrl")
    val licenseUrl: String
)
