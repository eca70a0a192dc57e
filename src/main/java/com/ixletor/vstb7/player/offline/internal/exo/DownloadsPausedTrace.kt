/*
 * Supplies the fixed trace text "enter", logged when paused state changes.
 */
package com.ixletor.vstb7.player.offline.internal.exo

internal object DownloadsPausedTrace : Function0<String> {
    override  fun invoke() = "enter"
}
