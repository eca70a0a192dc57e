/*
 * Two consumption modes, which Moshi maps to the JSON strings "live" and "vod".
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.Json

enum class ConsumptionType {
    @Json(name = "live")
    LIVE,
    @Json(name = "vod")
    VOD
}
