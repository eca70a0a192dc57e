/*
 * Finds the running Application through reflection, then uses it to classify the device. Leanback
 * support means TV. Otherwise, a phone radio type of NONE means tablet. Anything else means
 * mobile.
 */
@file:JvmName("PlatformClientKt")

package com.ixletor.vstb7.platform

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.telephony.TelephonyManager

internal fun currentApplication(): Application {
  val activityThreadClass = Class.forName("android.app.ActivityThread")
  // ActivityThread.currentApplication is static, so it is invoked with a null receiver.
  val m = activityThreadClass.getMethod("currentApplication")
  return m.invoke(null) as Application
}

internal fun getDeviceType(): String {
  val app = currentApplication()
  //Check Phone form factor
  if (app.applicationContext.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
    return PlatformClient.TV_DEVICE
  } else {
    val tm = app.applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    // A device without telephony is treated as a tablet; only devices with a phone radio fall
    // through to the mobile type.
    if (tm.phoneType == TelephonyManager.PHONE_TYPE_NONE) {
      return PlatformClient.TABLET_DEVICE
    }
  }
  return PlatformClient.MOBILE_DEVICE
}
