/*
 * Provides helpers on parsed responses: a success check on the header code, and a conversion of a
 * ResponseError list into an Error that keeps the full list serialized as JSON.
 */
@file:JvmName("ResponseUtils")

package com.ixletor.vstb7.platform.model

import com.ixletor.vstb7.error.Error
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

private val moshi = Moshi.Builder()
    .build()

private val errorListJsonAdapter = moshi.adapter<List<ResponseError>>(Types.newParameterizedType(List::class.java, ResponseError::class.java))

public fun DataResponse.isSuccess(): Boolean = header.code == 0


public fun List<ResponseError>.toError(): Error {
    return if (isNotEmpty()) Error(this[0].code, this[0].description, errorListJsonAdapter.toJson(this))
        else Error(261, "No Error Objects Found")
}
