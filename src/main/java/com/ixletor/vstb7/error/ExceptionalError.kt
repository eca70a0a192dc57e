package com.ixletor.vstb7.error

/**
 * <h3>
 * <b>ExceptionalError</b>
 * </h3><br>
 *
 * This class encapsulates an Error in the SDK which is caused by an exception instead of anything else.
 */
public interface ExceptionalError : Error {

  /**
   * Returns the `Exception` instance which caused the current error
   */
  public val internalException: Exception
}
