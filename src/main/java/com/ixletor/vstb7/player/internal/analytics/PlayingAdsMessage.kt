/*
 * Supplies fixed log text traced on each position tick during an ad.
 */
package com.ixletor.vstb7.player.internal.analytics

internal object PlayingAdsMessage: () -> String {
  override fun invoke() = "Playing Ads"
}
