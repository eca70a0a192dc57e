/*
 * Supplies fixed log text traced when a content seek begins.
 */
package com.ixletor.vstb7.player.internal.analytics

internal object StartSeekingMessage : () -> String {
  override fun invoke() = "Start seeking"
}
