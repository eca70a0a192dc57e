package com.ixletor.vstb7.streamconcurrency.internal

import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.error.ExceptionalError

/*
 Code that provides simple, but consistent conversion of error types when interacting with a platform
 */
internal object StreamConcurrencyErrors {
    /**
     * Created once and returned by every service's getErrorConverter.
     */
    val errorConverter = StreamConcurrencyErrorConverter()

    /**
     * Every exception gets the same code and message, and the exception is kept as the cause.
     */
    fun Exception.toUnknownError(): ExceptionalError =
        createUnknownError(this)

    private fun createUnknownError(e: Exception): ExceptionalError =
        Error.create(4194566, "Unknown Error Occurred", e)
}
