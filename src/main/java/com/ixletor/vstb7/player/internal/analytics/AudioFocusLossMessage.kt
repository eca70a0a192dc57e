package com.ixletor.vstb7.player.internal.analytics

/**
 * Logged when onPlaybackSuppressionReasonChanged receives a transient audio focus loss.
 */
internal object AudioFocusLossMessage: () -> String {
  override fun invoke() = "Transient Audio Focus Loss"
}
