package com.ixletor.vstb7.http

import com.ixletor.vstb7.error.Error

/**
 * errorCategory maps this sealed subtype to category 65536.
 */
class CallInterruptedException(
    message: String,
    cause: Throwable? = null,
    errorfulCause: Error? = null
) : HttpClientException(message, cause, errorfulCause)
