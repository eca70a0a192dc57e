/*
 * Defines bit masks that split an integer error code: the upper 16 bits hold category flags and
 * the lower 16 bits hold the component code. Error.doesBelongToCategory tests a mask with a
 * bitwise AND, so a code such as 0x00410005 belongs to both the network and playback categories.
 */
package com.ixletor.vstb7.error

import androidx.annotation.IntDef

public object ErrorCodes {

  // General Error Category
  public const val ERROR_CATEGORY_MASK_NETWORK: Int = 0x00010000
  public const val ERROR_CATEGORY_MASK_SERVER: Int = 0x00020000
  public const val ERROR_CATEGORY_MASK_THIRDPARTY: Int = 0x00040000
  public const val ERROR_CATEGORY_MASK_INTERNAL: Int = 0x00100000
  public const val ERROR_CATEGORY_MASK_VALIDATION: Int = 0x00080000
  public const val ERROR_CATEGORY_MASK_SECURITY: Int = 0x00200000

  // Module Specific Error Category
  public const val ERROR_CATEGORY_MASK_PLAYBACK: Int = 0x00400000;
  public const val ERROR_CATEGORY_MASK_DOWNLOAD: Int = 0x00800000;


  /**
   * Equals 0xFFFF0000, covering every category bit; it is not among the ErrorCategory annotation's
   * allowed values.
   */
  public const val ERROR_CATEGORY_MASK_ALL: Int = -0x10000

  // Error Annotations
  @Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER, AnnotationTarget.FIELD)
  @Retention(value = AnnotationRetention.RUNTIME)

  @IntDef(flag = true, value = [ERROR_CATEGORY_MASK_NETWORK, ERROR_CATEGORY_MASK_SERVER, ERROR_CATEGORY_MASK_THIRDPARTY, ERROR_CATEGORY_MASK_INTERNAL, ERROR_CATEGORY_MASK_VALIDATION, ERROR_CATEGORY_MASK_SECURITY, ERROR_CATEGORY_MASK_PLAYBACK, ERROR_CATEGORY_MASK_DOWNLOAD])
  public annotation class ErrorCategory
}
