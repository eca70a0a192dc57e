/*
 * Supplies, when invoked, the log text listing the set of available track variants.
 */
package com.ixletor.vstb7.player.internal.analytics

import com.ixletor.vstb7.player.model.TrackVariantInfo

internal class AvailableVariantsMessage(private val variants: Set<TrackVariantInfo>) : () -> String {
  override fun invoke() = "availableVariants $variants"
}
