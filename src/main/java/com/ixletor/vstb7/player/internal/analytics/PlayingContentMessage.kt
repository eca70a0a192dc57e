/*
 * Supplies fixed log text traced on each position tick during content.
 */
package com.ixletor.vstb7.player.internal.analytics

internal object PlayingContentMessage: () -> String {
  override fun invoke() = "Playing Content"
}
