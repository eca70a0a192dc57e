package com.ixletor.vstb7.async

/**
 * Receives the outcome of an asynchronous operation: data on success, error on failure.
 */
fun interface Callback<T, E> {
    fun complete(data: T?, error: E?)
}
