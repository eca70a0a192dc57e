package com.ixletor.vstb7.error

import okhttp3.internal.toHexString

/**
 * Plain Error holding the values passed in; the component code is computed on each read from the
 * low 16 bits of errorCode.
 */
internal class ErrorImpl(override val errorCode: Int,
                         override val errorMessage: String = UNKNOWN_ERROR,
                         override val internalError: Error? = null,
                         override val contextDescription: String? = null) : Error {

  /**
   * For errorCode 0x00410005 this yields 5.
   */
  override val componentErrorCode: Int
    get() = errorCode and 0x0000FFFF

  override fun toString(): String {
    return StringBuilder().apply {
      append("[ ")

      append("${::errorCode.name}: ${errorCode.toHexString()}")
      append(", ")
      append("${::errorMessage.name}: $errorMessage")

      contextDescription?.let {
        append(", ")
        append("${::contextDescription.name}: $it")
      }

      // A nested error prints through its own toString, so a chain appears as nested brackets.
      internalError?.let {
        append(", ")
        append("${::internalError.name}: ${it.toString()}")
      }

      append(" ]")
    }.toString()
  }
}
