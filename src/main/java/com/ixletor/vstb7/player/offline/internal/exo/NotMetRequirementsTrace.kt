/*
 * Trace supplier whose text holds the unmet requirements value captured at construction.
 */
package com.ixletor.vstb7.player.offline.internal.exo

internal class NotMetRequirementsTrace(private val notMetRequirements: Int): Function0<String> {
    override fun invoke() = "Requirements that are not met: $notMetRequirements"
}
