/*
 * Supplies the fixed trace text "enter", logged when DRM keys load.
 */
package com.ixletor.vstb7.player.offline.internal.exo

internal object DrmKeysLoadedTrace : Function0<String> {
    override  fun invoke() = "enter"
}
