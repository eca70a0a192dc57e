/*
 * Wraps one OkHttp call so it can run blocking through execute, with a callback through enqueue,
 * or suspended in a coroutine through await, which itself goes through enqueue. Execute and the
 * enqueue callback both turn the OkHttp response into an OkHttpResponseAdapter, store it as the
 * readable response and then check the body's class against the expected type. If building that
 * adapter fails, a body-less adapter is stored instead, so status and headers stay readable after
 * the failure. Transport IOExceptions surface as CallInterruptedException.
 */
package com.ixletor.vstb7.http.internal

import com.ixletor.vstb7.http.Call
import com.ixletor.vstb7.http.CallInterruptedException
import com.ixletor.vstb7.http.Callback
import com.ixletor.vstb7.http.HttpClientException
import com.ixletor.vstb7.http.Response
import com.ixletor.vstb7.http.ResponseDeserializationException
import com.ixletor.vstb7.internal.FoundationInternals
import java.io.IOException
import java.lang.reflect.Type
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.reflect.KClass
import kotlinx.coroutines.suspendCancellableCoroutine

internal class OkHttpCallAdapter<ReqBody : Any?, ResBody : Any?> constructor(
    private val call: okhttp3.Call,
    override val request: OkHttpRequestAdapter<ReqBody>,
    private val responseType: Type
) : Call<ReqBody, ResBody> {

    /**
     * Null until a response arrives; written by execute or the enqueue callback and read through
     * response.
     */
    private var privateResponse: Response<out ResBody>? = null

    /**
     * Uses the class's Java class as the response Type, so Foo::class becomes Foo's Class.
     */
    constructor(
        okHttpCall: okhttp3.Call,
        request: OkHttpRequestAdapter<ReqBody>,
        responseClass: KClass<ResBody & Any>
    ) : this(okHttpCall, request, responseClass.java)

    override val response: Response<out ResBody>?
        get() = privateResponse

    /**
     * Cancelling the coroutine cancels the OkHttp call; otherwise the body is returned, or the
     * HttpClientException is thrown, at the suspension point.
     */
    override suspend fun await(): ResBody = suspendCancellableCoroutine { cancellableContinuation ->
        cancellableContinuation.invokeOnCancellation {
            cancel()
        }

        enqueue(object : Callback<ReqBody, ResBody> {
            override fun onFailure(call: Call<ReqBody, ResBody>, exception: HttpClientException) {
                cancellableContinuation.resumeWithException(exception)
            }

            override fun onResponse(call: Call<ReqBody, ResBody>, response: ResBody) {
                cancellableContinuation.resume(response)
            }
        })
    }

    override fun execute(): ResBody {
        val internalResponse: okhttp3.Response

        try {
            internalResponse = call.execute()
        } catch (ioException: IOException) {
            throw CallInterruptedException("Call failed with an exception", ioException)
        }

        try {
            privateResponse = OkHttpResponseAdapter<ResBody>(internalResponse, responseType)

            validateResponse()

            @Suppress("UNCHECKED_CAST")
            return privateResponse!!.body as ResBody
        } finally {
            // If the adapter constructor threw, privateResponse is still null here, so a body-less
            // adapter keeps code, message and headers available while the exception propagates to
            // the caller.
            if (privateResponse == null) {
                privateResponse = OkHttpNoBodyResponseAdapter<ResBody>(internalResponse)
            }
        }
    }

    override fun enqueue(responseCallback: Callback<ReqBody, ResBody>) {
        call.enqueue(object : okhttp3.Callback {
            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                try {
                    val responseAdapter = OkHttpResponseAdapter<ResBody>(response, responseType)
                    privateResponse = responseAdapter

                    validateResponse()

                    responseCallback.onResponse(this@OkHttpCallAdapter, responseAdapter.body)
                } catch (exception: ResponseDeserializationException) {
                    if (privateResponse == null) {
                        privateResponse = OkHttpNoBodyResponseAdapter<ResBody>(response)
                    }

                    responseCallback.onFailure(this@OkHttpCallAdapter, exception)
                }
            }

            override fun onFailure(call: okhttp3.Call, e: IOException) {
                responseCallback.onFailure(
                    this@OkHttpCallAdapter,
                    CallInterruptedException("Call failed with an exception", e)
                )
            }
        })
    }

    override fun cancel() {
        call.cancel()
    }

    override fun clone(): Any {
        return super.clone()
    }

    /**
     * Only logs on a mismatch and the body is still delivered; the runtime class must equal
     * responseType exactly, so a subclass instance also triggers the warning.
     */
    private fun validateResponse() {
        if (response != null) {
            if (response!!.body != null && response!!.body!!::class.java != this.responseType) {
                FoundationInternals.logger.warn { "Obtained Response doesn't match with Expected Response!" }
            }
        }
    }
}
