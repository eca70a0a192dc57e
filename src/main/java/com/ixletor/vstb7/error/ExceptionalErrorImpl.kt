/*
 * Error backed by an exception: its context description is not stored but derived from
 * internalException via stackTraceString on every read, and the component code is the low 16 bits
 * of errorCode.
 */
package com.ixletor.vstb7.error

import com.ixletor.vstb7.util.stackTraceString
import okhttp3.internal.toHexString

internal class ExceptionalErrorImpl(override val errorCode: Int, override val errorMessage: String = UNKNOWN_ERROR,
                                    override val internalException: Exception,
                                    override val internalError: Error? = null) : ExceptionalError {
  override val componentErrorCode: Int
    get() = errorCode and 0x0000FFFF

  override val contextDescription: String?
    get() = internalException.stackTraceString()

  override fun toString(): String {
    return StringBuilder().apply {
      append("[ ")

      // errorCode prints in hex without a 0x prefix, unlike hexErrorCode.
      append("${::errorCode.name}: ${errorCode.toHexString()}")
      append(", ")
      append("${::errorMessage.name}: $errorMessage")
      append(", ")
      // The exception's string form goes here, and its stack trace text follows in
      // contextDescription below.
      append("${::internalException.name}: $internalException")

      contextDescription?.let {
        append(", ")
        append("${::contextDescription.name}: $it")
      }

      internalError?.let {
        append(", ")
        append("${::internalError.name}: ${it.toString()}")
      }

      append(" ]")

    }.toString()
  }
}
