/*
 * Small helpers that give a throwable's stack trace as text and build a Result from a nullable
 * value or error.
 */
package com.ixletor.vstb7.util

import com.ixletor.vstb7.async.Result
import java.io.PrintWriter
import java.io.StringWriter

fun Throwable.stackTraceString(): String {
    val sw = StringWriter()
    printStackTrace(PrintWriter(sw))
    return sw.toString()
}

fun <T, R> convertToResult(data: T? = null, error: R? = null): Result<T, R> {
    // Data takes priority, so convertToResult(1, "e") yields Success(1); only both being null
    // throws.
    return when {
        data != null -> Result.Success(data)
        error != null -> Result.Failure(error)
        else -> {
            throw IllegalArgumentException("Required value was null.")
        }
    }
}
