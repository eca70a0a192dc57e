/*
 * Supplies fixed log text for preparing content when no ad request is set.
 */
package com.ixletor.vstb7.player.internal.analytics

internal object PlayingWithoutAdsMessage: () -> String {
  override fun invoke() = "Playing content without ads, as AdRequest is invalid."
}
