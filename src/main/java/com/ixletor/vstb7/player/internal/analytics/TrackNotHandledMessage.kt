/*
 * Formats a track variant into log text saying it was not handled.
 */
package com.ixletor.vstb7.player.internal.analytics

import com.ixletor.vstb7.player.model.TrackVariantInfo

internal class TrackNotHandledMessage(private val info: TrackVariantInfo) : () -> String {
  override fun invoke() = "$info not handled"
}
