package com.ixletor.vstb7.player.offline.model

/**
 * @property remainingLicenseDurationInSec remaining license expiration duration measured in seconds.
 * @property remainingPlaybackDurationInSec remaining playback duration measured in seconds.
 */
data class LicenseInfo(
        val remainingLicenseDurationInSec: Long,
        val remainingPlaybackDurationInSec: Long
)
