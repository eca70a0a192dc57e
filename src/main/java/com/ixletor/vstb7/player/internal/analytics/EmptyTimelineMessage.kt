/*
 * Supplies the fixed log text traced when the player's timeline has no windows.
 */
package com.ixletor.vstb7.player.internal.analytics

internal object EmptyTimelineMessage: () -> String {
  override fun invoke() = "Timeline is empty"
}
