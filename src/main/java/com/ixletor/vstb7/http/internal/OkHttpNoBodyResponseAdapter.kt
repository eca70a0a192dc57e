/*
 * Presents an OkHttp response's status, message and headers as a Response with no body; body and
 * rawResponse are always null, so only status data remains after OkHttpCallAdapter fails to build
 * a body adapter.
 */
package com.ixletor.vstb7.http.internal

import com.ixletor.vstb7.http.Response
import com.ixletor.vstb7.http.ResponseBody

internal class OkHttpNoBodyResponseAdapter<ResponseBodyType : Any?>(private val internalResponse: okhttp3.Response) :
    Response<ResponseBodyType> {

    override val isSuccessful: Boolean
        get() = internalResponse.isSuccessful

    override val code: Int
        get() = internalResponse.code

    override val message: String
        get() = internalResponse.message

    /**
     * toMap keeps the last value for a repeated header name, so two Set-Cookie headers yield only
     * the second.
     */
    override val headers: Map<String, String>
        get() = internalResponse.headers.toMap()

    override val body: ResponseBodyType?
        get() = null

    override val rawResponse: ResponseBody?
        get() = null

}
