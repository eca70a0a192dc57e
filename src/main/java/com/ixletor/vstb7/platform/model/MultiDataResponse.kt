/*
 * Carries a header plus a list of items; when the JSON omits data, the list defaults to empty.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class MultiDataResponse<out Data> (override val header: ResponseHeader,
                                   val data: List<Data> = emptyList()): DataResponse(null)
