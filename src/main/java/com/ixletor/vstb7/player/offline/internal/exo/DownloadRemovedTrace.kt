/*
 * Supplies the fixed trace text "enter", logged when a download is removed.
 */
package com.ixletor.vstb7.player.offline.internal.exo

internal object DownloadRemovedTrace : Function0<String> {
    override fun invoke() = "enter"
}
