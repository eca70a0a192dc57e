/*
 * JSON response model holding one token; Moshi generates its adapter.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AdobePrimetimeAuthResponse(val token: String)
