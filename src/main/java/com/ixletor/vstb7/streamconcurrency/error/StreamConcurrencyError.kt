package com.ixletor.vstb7.streamconcurrency.error

/**
 * What a stream concurrency failure means, as read by [com.ixletor.vstb7.streamconcurrency.StreamConcurrencyService.ErrorConverter].
 */
public enum class StreamConcurrencyError {
    MAX_LIMIT_REACHED,
    ITEM_NOT_FOUND,
    UNKNOWN_ERROR
}
