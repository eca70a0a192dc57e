/*
 * Supplies the fixed trace text "enter", logged when the download manager is initialized.
 */
package com.ixletor.vstb7.player.offline.internal.exo

internal object InitializedTrace : Function0<String> {
    override fun invoke() = "enter"
}
