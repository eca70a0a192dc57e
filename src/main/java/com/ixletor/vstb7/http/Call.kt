package com.ixletor.vstb7.http

import java.lang.reflect.Type
import kotlin.reflect.KClass

/**
 * Ties one request to its response. The body types are the values before serialization and after
 * deserialization, as the Factory KClass parameters show.
 */
interface Call<RequestBody, ResponseBody>: Cloneable {

    val request: Request<RequestBody>
    val response: Response<out ResponseBody>?

    /**
     * Non-blocking counterpart of execute. The outcome goes to responseCallback instead of being
     * returned.
     */
    fun enqueue(responseCallback: Callback<RequestBody, ResponseBody>)
    /**
     * Suspending form of execute. Failures are thrown as HttpClientException, which awaitResult
     * turns into Result.Failure.
     */
    @Throws(HttpClientException::class)
    suspend fun await(): ResponseBody


    /**
     * Makes a synchronous Http call to the target and extracts the response body.
     * This call MUST be called within a background thread, not on the Ui Thread
     *
     * @return [ResponseBody]
     * @throws HttpClientException
     *
     * @see await
     */
    @Throws(HttpClientException::class, InterruptedException::class)
    fun execute(): ResponseBody

    fun cancel()

    /**
     * HttpClient extends this, so every client can create calls.
     */
    interface Factory {

        /**
         * Internal. Not meant for external use
         *
         * Prepare a new call with the Kotlin [KClass]es of the request and response
         *
         * The request and response must be sub classes of [Any]
         */
        @Deprecated(
            message = "Not for external Use. Please use http.callWith extension function",
            replaceWith = ReplaceWith("this.callWith<ReqBody,ResBody>(build)",
                "com.ixletor.vstb7.http.callWith"),
            level = DeprecationLevel.WARNING)
        // The reified callWith extension fills in both KClasses from its type arguments, so
        // callers should use that instead.
        fun <ReqBody : Any, ResBody : Any> callWith(
            requestSerializationClass: KClass<ReqBody>,
            responseDeSerializationClass: KClass<ResBody>,
            build: Request.Builder<ReqBody>.() -> Unit
        ): Call<ReqBody, ResBody>

        /**
         * Internal. Not meant for external use
         *
         * Prepare a new call with [Request] object
         */
        fun <ReqBody : Any, ResBody : Any> callWith(
            requestSerializationClass: KClass<ReqBody>,
            responseDeSerializationClass: KClass<ResBody>,
           request: Request<ReqBody>
        ): Call<ReqBody, ResBody>

        /**
         * Provided for JAVA API. Use only if the Kotlin type <T> cannot be ascertained
         */
        fun <ReqBody, ResBody> callWith(
            requestSerializationType: Type,
            responseDeSerializationType: Type,
            build: Request.Builder<ReqBody>.() -> Unit): Call<ReqBody, ResBody>
    }
}
