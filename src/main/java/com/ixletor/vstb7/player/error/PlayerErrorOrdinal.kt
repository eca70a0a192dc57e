/*
 * Marks Int values that must be one of the PlayerErrorCodes constants, so Android lint can flag
 * any other integer passed as a player error; every code currently defined is listed, and a new
 * one must be added here too.
 */
package com.ixletor.vstb7.player.error

import androidx.annotation.IntDef

/**
 * RUNTIME retention keeps the annotation readable through reflection, and flag = false means a
 * value is exactly one code, never a bitwise combination.
 */
@Retention(AnnotationRetention.RUNTIME)
@IntDef(
    flag = false,
    value = [PlayerErrorCodes.DRM_PROVISIONING_FAILURE,
        PlayerErrorCodes.DRM_PROVISIONING_TIMEOUT,
        PlayerErrorCodes.DRM_LICENSE_FAILURE,
        PlayerErrorCodes.DRM_LICENSE_TIMEOUT,
        PlayerErrorCodes.DRM_LICENSE_EXPIRED,
        PlayerErrorCodes.MEDIA_PLAYBACK_FAILURE,
        PlayerErrorCodes.MEDIA_PLAYBACK_STALE,
        PlayerErrorCodes.OUT_OF_MEMORY_ERROR,
        PlayerErrorCodes.DEVICE_FAILURE,
        PlayerErrorCodes.EXTERNAL_ABORT,
        PlayerErrorCodes.MEDIA_SOURCE_FAILURE,
        PlayerErrorCodes.MEDIA_SOURCE_TIMEOUT,
        PlayerErrorCodes.INVALID_LIVE_MEDIA_SEGMENT])
annotation class PlayerErrorOrdinal()
