/*
 * Supplies the log text naming a format chosen as a track selection override.
 */
package com.ixletor.vstb7.player.internal.analytics

import com.google.android.exoplayer2.Format

internal class FormatOverrideMessage(private val format: Format) : () -> String {
  override fun invoke() = "selecting format $format as override"
}
