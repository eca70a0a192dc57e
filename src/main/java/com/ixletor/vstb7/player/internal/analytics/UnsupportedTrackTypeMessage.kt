/*
 * Formats a track type into a warning that bitrate thresholds cannot be set for it.
 */
package com.ixletor.vstb7.player.internal.analytics

import com.ixletor.vstb7.player.model.TrackVariantInfo

internal class UnsupportedTrackTypeMessage(private val type: TrackVariantInfo.Type) : () -> String {
  override fun invoke() = "unsupported track type : $type for bitrate-threshold configuration."
}
