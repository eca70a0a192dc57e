/*
 * Supplies the fixed trace text "enter", logged when a download changes.
 */
package com.ixletor.vstb7.player.offline.internal.exo

internal object DownloadChangedTrace : Function0<String> {
    override fun invoke() = "enter"
}
