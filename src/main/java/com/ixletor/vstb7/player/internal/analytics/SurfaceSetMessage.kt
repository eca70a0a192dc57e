/*
 * Supplies fixed log text traced after a video surface reaches the player.
 */
package com.ixletor.vstb7.player.internal.analytics

internal object SurfaceSetMessage: () -> String {
  override fun invoke() = "successfully set surface"
}
