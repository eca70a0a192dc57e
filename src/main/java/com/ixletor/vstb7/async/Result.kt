package com.ixletor.vstb7.async

/**
 * Outcome of an operation: [Success] with its value or [Failure] with its error.
 */
sealed class Result<out T, out E> {
    data class Success<out T>(val value: T) : Result<T, Nothing>()
    data class Failure<out E>(val value: E) : Result<Nothing, E>()
}
