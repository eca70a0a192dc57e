/*
 * Pairs an ad's duration in milliseconds with its audio volume as a Float.
 */
package com.ixletor.vstb7.player.ad.om

data class AdVideoProperties(
        val adDurationMs: Long,
        val adAudioVolume: Float)
