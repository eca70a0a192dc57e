package com.ixletor.vstb7.player.internal.analytics

/**
 * Logged when onPlaybackStateEvent receives event type 1.
 */
internal object AudioFocusLossMessage: () -> String {
  override fun invoke() = "Transient Audio Focus Loss"
}
