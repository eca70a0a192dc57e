package com.ixletor.cast

/**
 * MODULE_NAME doubles as the log tag for both Cast listeners.
 */
const val CAST_DEVICE_ID = "castDeviceID"
const val MODULE_NAME = "QPNxgCastAuthorizer"
const val CAST_PLATFORM_CLIENT = "platformClient"
