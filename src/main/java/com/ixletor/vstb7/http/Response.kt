package com.ixletor.vstb7.http

/**
 * Response from an HTTP request
 */
interface Response<out RespBody> {
    /**
     * body holds the deserialized RespBody, and rawResponse keeps the downloaded body alongside
     * it.
     */
    val code: Int

    val message: String

    /**
     *  Deserialized response body of type [RespBody]
     */
    val body: RespBody?

    /**
     * HTTP Response Headers
     */
    val headers: Map<String, String>

    /**
     * Raw Response Body that was downloaded over the network
     */
    val rawResponse: ResponseBody?

    val isSuccessful: Boolean
}
