/*
 * Supplies, when invoked, the log text naming the currently selected track variant.
 */
package com.ixletor.vstb7.player.internal.analytics

import com.ixletor.vstb7.player.model.TrackVariantInfo

internal class ActiveVariantMessage(private val info: TrackVariantInfo) : () -> String {
  override fun invoke() = "activeVariant $info"
}
