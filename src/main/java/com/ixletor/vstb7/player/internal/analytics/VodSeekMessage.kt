/*
 * Supplies fixed warning text for a live-edge seek on content that is not live.
 */
package com.ixletor.vstb7.player.internal.analytics

internal object VodSeekMessage: () -> String {
  override fun invoke() = "seekToLiveEdge is not supported for VOD content "
}
