package com.ixletor.vstb7.platform

import android.os.Build

/**
 * [PlatformClient] describing this device, with defaults taken from [Build].
 *
 * The [id] must be a unique attribute of your device, see
 * [https://developer.android.com/training/articles/user-data-ids].
 */
data class DefaultDeviceInfoPlatformClient(
    override val id: String,
    override val type: String = getDeviceType(),
    override val deviceManufacturer: String = Build.MANUFACTURER,
    override val deviceModelName: String = Build.MODEL,
    override val deviceModelNumber: String? = null,
    override val deviceYear: String? = null,
    override val deviceOs: String = PlatformClient.OS_NAME,
    override val deviceOsVersion: String = Build.VERSION.RELEASE
) : PlatformClient
