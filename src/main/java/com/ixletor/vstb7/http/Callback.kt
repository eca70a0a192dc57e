package com.ixletor.vstb7.http

/**
 * Receives the outcome of [Call.enqueue]: the deserialized body or the failure.
 */
interface Callback<Req, Res> {
    fun onResponse(call: Call<Req, Res>, response: Res)
    fun onFailure(call: Call<Req, Res>, exception: HttpClientException)
}
