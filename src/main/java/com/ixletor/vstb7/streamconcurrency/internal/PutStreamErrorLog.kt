package com.ixletor.vstb7.streamconcurrency.internal

/**
 * Log statement when [StreamConcurrencyService.putStream] fails with an exception.
 * @param exception an exception thrown during [StreamConcurrencyService.putStream]
 */
internal class PUT_STREAM_ERROR(
    private val exception: Exception,
) : () -> String {
    /**
     * Like DELETE_STREAM_ERROR, the text comes from exception.toString() on invoke.
     */
    override fun invoke(): String = exception.toString()
}
