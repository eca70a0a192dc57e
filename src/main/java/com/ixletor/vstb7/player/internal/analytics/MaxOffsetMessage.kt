/*
 * Supplies fixed log text for a jump back to the live edge.
 */
package com.ixletor.vstb7.player.internal.analytics

internal object MaxOffsetMessage: () -> String {
  override fun invoke() = "Maximum offset reached. Seeking to default position."
}
