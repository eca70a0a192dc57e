/*
 * Supplies fixed log text traced when a seek has been processed.
 */
package com.ixletor.vstb7.player.internal.analytics

internal object SeekProcessedMessage : () -> String {
  override fun invoke() = "seek processed"
}
