/*
 * Pairs a response header with a single payload of generic type Data.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
public class SingleDataResponse<out Data>(
    override val header: ResponseHeader,
    public val data: Data
) : DataResponse()
