/*
 * Maps a platform Error to a StreamConcurrencyError by the error code of its internal error. Only
 * two codes get specific values.
 */
package com.ixletor.vstb7.streamconcurrency.internal

import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.streamconcurrency.StreamConcurrencyService
import com.ixletor.vstb7.streamconcurrency.error.StreamConcurrencyError

internal class StreamConcurrencyErrorConverter : StreamConcurrencyService.ErrorConverter {
    override fun processError(error: Error): StreamConcurrencyError {
        // An error with no internalError, or with any other code, becomes UNKNOWN_ERROR.
        return error.internalError?.let {
            when (it.errorCode) {
                40010103 -> StreamConcurrencyError.MAX_LIMIT_REACHED
                40010203 -> StreamConcurrencyError.ITEM_NOT_FOUND
                else -> StreamConcurrencyError.UNKNOWN_ERROR
            }
        } ?: StreamConcurrencyError.UNKNOWN_ERROR
    }
}
