/*
 * Response that carries only a header; Moshi generates its adapter.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class NoDataResponse(override val header: ResponseHeader) : DataResponse(null)
