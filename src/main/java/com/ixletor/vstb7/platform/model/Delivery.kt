/*
 * Moshi maps each delivery constant to the lowercase string in its annotation.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.Json

enum class Delivery {
    @Json(name = "streaming")
    STREAMING,

    @Json(name = "download")
    DOWNLOAD
}
