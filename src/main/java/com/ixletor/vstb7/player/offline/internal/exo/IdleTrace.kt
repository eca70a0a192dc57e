/*
 * Supplies the fixed trace text "enter", logged when the download manager goes idle.
 */
package com.ixletor.vstb7.player.offline.internal.exo

internal object IdleTrace : Function0<String> {
    override fun invoke() = "enter"
}
