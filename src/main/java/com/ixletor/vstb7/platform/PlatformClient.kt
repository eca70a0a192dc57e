/*
 * Describes the device the library runs on: an id, a form-factor type, and manufacturer, model and
 * OS details. The Default implementation reads these from the Android Settings and Build APIs. Its
 * type comes from deviceType, which is computed once when the companion object is first
 * initialized.
 */
package com.ixletor.vstb7.platform

import android.os.Build
import android.provider.Settings

interface PlatformClient {
  val id: String
  val type: String
  val deviceManufacturer: String
  val deviceModelName: String
  val deviceModelNumber: String?
  val deviceOs: String
  val deviceOsVersion: String
  val deviceYear: String?

  companion object {
    const val TV_DEVICE = "androidtv"
    const val OS_NAME = "Android"
    const val MOBILE_DEVICE = "androidmobile"
    const val TABLET_DEVICE = "androidtablet"
    // Computed once by getDeviceType() when the companion is first initialized, so every later
    // read of Default.type returns this cached value.
    val deviceType = getDeviceType()
  }

  object Default : PlatformClient {
    /**
     * Read again on each access through the application found by reflection in
     * currentApplication().
     */
    override val id: String get() = Settings.Secure.getString(currentApplication().contentResolver, Settings.Secure.ANDROID_ID)
    override val type: String
      get() = PlatformClient.deviceType

    override val deviceManufacturer: String get() = Build.MANUFACTURER
    override val deviceModelName: String get() = Build.MODEL
    override val deviceOsVersion: String get() = Build.VERSION.RELEASE
    override val deviceModelNumber: String? get() = null
    /**
     * Unlike the other members, this is a stored value rather than a getter.
     */
    override val deviceOs: String = PlatformClient.OS_NAME
    override val deviceYear: String? get() = null
  }
}
