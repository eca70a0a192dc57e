package com.ixletor.vstb7.http

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.ErrorCodes

/**
 * Prepare a new call for a [Call.Factory] with [Request.Builder]
 *
 * The request and response types are [T] and [U] respectively
 * and must be convertible by the client's serializer and deserializer
 */
inline fun <reified T: Any, reified U: Any> Call.Factory.callWith(
    noinline build: Request.Builder<T>.() -> Unit): Call<T, U>{
    // Reified T and U provide the KClasses that the Factory overload needs.
    return this.callWith(T::class, U::class, build)
}

const val INVALID_REQUEST_MSG = "Invalid request passed"

/**
 * Only HttpClientException becomes Failure; every other exception still propagates.
 */
suspend fun <ReqBody, ResBody> Call<ReqBody, ResBody>.awaitResult(): Result<ResBody, HttpClientException>{
    return try {
        Result.Success(await())
    } catch (e: HttpClientException){
        Result.Failure(e)
    }
}

/**
 * Only the five Request.METHOD_* strings match. Any other method string leaves the builder's
 * method untouched. DELETE, POST and PUT throw IllegalArgumentException with INVALID_REQUEST_MSG
 * when body is null.
 */
fun <ReqBody> Request.Builder<ReqBody>.buildWith(request :Request<ReqBody>){
    url(request.url.toString())
    headers(request.headers)
    when (request.method) {
        Request.METHOD_GET -> get()
        Request.METHOD_HEAD -> head()
        Request.METHOD_DELETE -> this.delete(requireNotNull(request.body){INVALID_REQUEST_MSG})
        Request.METHOD_POST -> this.post(requireNotNull(request.body){INVALID_REQUEST_MSG})
        Request.METHOD_PUT -> this.put(requireNotNull(request.body){INVALID_REQUEST_MSG})
    }
}


/**
 * Gets the corresponding [Int] error category code for a given [HttpClientException]
 */
fun HttpClientException.errorCategory(): Int = when(this){
    is CallInterruptedException -> ErrorCodes.ERROR_CATEGORY_MASK_NETWORK
    is ResponseDeserializationException -> ErrorCodes.ERROR_CATEGORY_MASK_SERVER
}
