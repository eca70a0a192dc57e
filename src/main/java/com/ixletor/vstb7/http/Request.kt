/*
 * Describes an HTTP request as URL, headers, method and optional body, built through a fluent
 * builder whose setters each return the builder until build produces the request.
 */
package com.ixletor.vstb7.http

import java.net.URL

interface Request<out RequestBody> {

    val url: URL
    val headers: Map<String, String>
    /**
     * Http request body; null when the request carries none
     */
    val body: RequestBody?

    val method: String

    /**
     * buildWith switches on these exact strings; any other method string copies URL and headers
     * but calls no method setter.
     */
    companion object{
        const val METHOD_GET: String = "GET"
        const val METHOD_POST: String = "POST"
        const val METHOD_PUT: String = "PUT"
        const val METHOD_DELETE: String = "DELETE"
        const val METHOD_HEAD: String = "HEAD"
    }

    interface Builder<ReqBody>{

        fun url(url: String): Builder<ReqBody>

        fun addQueryParam(name: String, value: String?, alreadyEncoded: Boolean = false)
                : Builder<ReqBody>

        fun get(): Builder<ReqBody>

        fun head(): Builder<ReqBody>

        fun post(body: ReqBody): Builder<ReqBody>

        /**
         * Unlike post and put, delete accepts a null body.
         */
        fun delete(body: ReqBody?): Builder<ReqBody>

        fun put(body: ReqBody): Builder<ReqBody>

        fun header(name: String, value: String): Builder<ReqBody>

        fun headers(headers: Map<String, String>): Builder<ReqBody>

        fun pathSegment(path: String): Builder<ReqBody>

        fun queryParameters(params: Map<String, String>, alreadyEncoded: Boolean = false)
                : Builder<ReqBody>

        fun build(): Request<ReqBody>
    }

}
