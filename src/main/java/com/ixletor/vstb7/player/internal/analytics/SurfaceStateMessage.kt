/*
 * Formats a surface and its validity for logging; both print as null when absent.
 */
package com.ixletor.vstb7.player.internal.analytics

import android.view.Surface

internal class SurfaceStateMessage(private val surface: Surface?) : () -> String {
  override fun invoke() = "surface = $surface ${surface?.isValid}"
}
