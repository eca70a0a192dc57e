/*
 * Sealed base of the HTTP client's exceptions; toString joins the message with an optional
 * throwable cause and an optional Error.
 */
package com.ixletor.vstb7.http

import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.util.stackTraceString

sealed class HttpClientException(
    override val message: String,
    override val cause: Throwable? = null,
    val errorfulCause: Error? = null
): Exception() {
    override fun toString(): String {
        return buildString {
            append ("[ ")
            append ("message= ")
            append (message)
            // Null parts are skipped, so a bare message prints as "[ message= x ]", while a cause
            // prints its whole stack trace.
            cause?.let {
                append(", ")
                append("cause= ")
                append(it.stackTraceString())
            }
            errorfulCause?.let {
                append(", ")
                append("erroneousCause= ")
                append(it.toString())
            }
            append(" ]")
        }
    }
}
