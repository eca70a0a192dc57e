package com.ixletor.vstb7.error

import com.ixletor.vstb7.error.ErrorCodes.ErrorCategory

/**
 * <h3>
 * <b>Error</b>
 * </h3><br>
 *
 * This class encapsulates an Error in the SDK. It provides an Error Code along with an Error Message
 * to give clarity as to what happened. Apart from what happened, it also provides further context as to
 * when or under what condition the error occurred by giving the method name or stack trace via
 * `contextDescription`. Further, since sometimes the Error happens as a result of another error,
 * we have provision for giving detailed involved `Error` chain.
 *
 * `Notes` :
 *  - Please note that all Error Codes are prefixed with `SDK Module code`.
 */
interface Error {

  /**
   * Method to check if the Error belongs to the specified category based on it's `Error Code`
   *
   * @param category The `ErrorCategory` to specify an Error Category
   *
   * @return `true` if the Error belongs to the specified category, `false` otherwise
   */
  public fun doesBelongToCategory(@ErrorCategory category: Int): Boolean {
    // This is true only when every bit of category is set in errorCode. For example, 0x00410023
    // with PLAYBACK 0x00400000 gives true. A combined mask needs all of its bits, and a category
    // of 0 matches every code.
    return (errorCode and category) == category
  }

  public companion object {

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
    @JvmStatic
    public fun create(errorCode: Int, errorMessage: String = UNKNOWN_ERROR, contextDescription: String? = null,
                      internalError: Error? = null): Error {
      // The fully qualified call reaches the top-level Error() factory in ErrorUtils, because an
      // interface cannot be instantiated itself.
      return com.ixletor.vstb7.error.Error(
          errorCode = errorCode,
          errorMessage = errorMessage,
          contextDescription = contextDescription,
          internalError = internalError
      )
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
    @JvmStatic
    public fun create(errorCode: Int, errorMessage: String = UNKNOWN_ERROR,
                      exception: Exception): ExceptionalError {
      // The exception argument selects the other top-level factory, which returns an
      // ExceptionalErrorImpl.
      return com.ixletor.vstb7.error.Error(errorCode = errorCode, errorMessage = errorMessage,
          exception = exception)
    }
  }

  /**
   * Returns the Unique Error Code which can be used to identify the Error
   */
  public val errorCode: Int

  /**
   * Returns the Error Message which provides full description as to what happened
   */
  public val errorMessage: String

  /**
   * The Context Description which describes the State/Context when the error occurred.<br>
   * This can be the method name or full stack trace.
   */
  public val contextDescription: String?

  /**
   * An `Error` instance in case the current error occurred as a result of another internal error.
   */
  public val internalError: Error?

  /**
   * Returns the Component Unique Error Code which can be used to check what part of the SDK generated
   * the error. The Component Error Code is extracted from the `Error Code` and is only the last
   * 2 bytes of the `Error Code`.
   */
  public val componentErrorCode: Int
}
