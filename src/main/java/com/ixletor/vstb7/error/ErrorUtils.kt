package com.ixletor.vstb7.error

import okhttp3.internal.toHexString

/**
 * The Error Message to be displayed in case an unknown error occurs
 */
public const val UNKNOWN_ERROR: String = "Unknown Error Occurred"

/**
 * Factory method to create `Error` instances
 *
 * @param errorCode          The Error Code which uniquely identifies an Error
 * @param errorMessage       The Error Message to give detailed description of the Error
 * @param contextDescription The Context Description which describes the State/Context when the
 *                           error occurred. This can be the method name or full stack trace.
 * @param internalError      An `Error` instance in case the current error occurred as a result
 *                           of another internal error.
 *
 * @return The Newly Create `Error` instance.
 */
public fun Error(errorCode: Int, errorMessage: String = UNKNOWN_ERROR, contextDescription: String? = null,
                 internalError: Error? = null): Error {
  // ErrorImpl takes internalError before contextDescription, so these arguments are passed in a
  // different order than the parameters.
  return ErrorImpl(errorCode, errorMessage, internalError, contextDescription)
}

/**
 * Factory method to create `Error` instances
 *
 * @param errorCode    The Error Code which uniquely identifies an Error
 * @param errorMessage The Error Message to give detailed description of the Error
 * @param exception    An `Exception` which caused the current error
 *
 * @return The Newly Create `ExceptionalError` instance.
 */
public fun Error(errorCode: Int, errorMessage: String = UNKNOWN_ERROR, exception: Exception): ExceptionalError {
  // internalError is never set on this path. The exception's stack trace serves as the
  // contextDescription.
  return ExceptionalErrorImpl(errorCode, errorMessage, exception)
}

/**
 * Kotlin callers write ErrorUtils.Error(...): these forward to the factories above.
 */
public object ErrorUtils {
  public fun Error(errorCode: Int, errorMessage: String = UNKNOWN_ERROR, contextDescription: String? = null,
                   internalError: Error? = null): Error =
      com.ixletor.vstb7.error.Error(errorCode, errorMessage, contextDescription, internalError)

  public fun Error(errorCode: Int, errorMessage: String = UNKNOWN_ERROR, exception: Exception): ExceptionalError =
      com.ixletor.vstb7.error.Error(errorCode, errorMessage, exception)
}

/**
 * Returns the HEX value of the specified `Error Code`
 */
public fun Error.hexErrorCode(): String {
  // Leading zeros are dropped, so 0x00410023 becomes "0x410023".
  return "0x" + errorCode.toHexString()
}
