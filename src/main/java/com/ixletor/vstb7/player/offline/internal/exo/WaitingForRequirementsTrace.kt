/*
 * Supplies the fixed trace text "enter", logged when the waiting-for-requirements state changes.
 */
package com.ixletor.vstb7.player.offline.internal.exo

internal object WaitingForRequirementsTrace : Function0<String> {
    override  fun invoke() = "enter"
}
