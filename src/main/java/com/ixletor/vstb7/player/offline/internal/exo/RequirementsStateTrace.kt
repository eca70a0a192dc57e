/*
 * Trace supplier whose text embeds the string form of the Requirements object captured at
 * construction.
 */
package com.ixletor.vstb7.player.offline.internal.exo

import com.google.android.exoplayer2.scheduler.Requirements

internal class RequirementsStateTrace(private val requirements: Requirements) : Function0<String> {
    override fun invoke() = "Requirements state has changed: $requirements"
}
