package com.ixletor.vstb7.streamconcurrency.internal

/**
 * Log statement when [StreamConcurrencyService.deleteStream] fails with an exception.
 * @param exception an exception thrown during [StreamConcurrencyService.deleteStream]
 */
internal class DELETE_STREAM_ERROR(
    private val exception: Exception,
) : () -> String {
    /**
     * The message is built from the exception's toString only when this is invoked.
     */
    override fun invoke(): String = exception.toString()
}
