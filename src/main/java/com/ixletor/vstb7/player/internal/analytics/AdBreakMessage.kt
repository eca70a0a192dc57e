/*
 * Formats an ad's break name, index in its group, group index and duration into trace text when
 * invoked.
 */
package com.ixletor.vstb7.player.internal.analytics

internal class AdBreakMessage(
  private val adBreakName: String,
  private val adIndex: Int,
  private val groupIndex: Int,
  private val duration: Long
) : () -> String {
  override fun invoke() = "Currently playing $adBreakName ad at ad break index $adIndex in ad break with index $groupIndex with duration $duration"
}
