package com.ixletor.vstb7.http

import com.ixletor.vstb7.error.Error

/**
 * errorCategory maps this sealed subtype to category ErrorCodes.ERROR_CATEGORY_MASK_SERVER.
 */
class ResponseDeserializationException(
    message : String,
    cause: Throwable? = null,
    errorfulCause: Error? = null
): HttpClientException(message, cause, errorfulCause)
