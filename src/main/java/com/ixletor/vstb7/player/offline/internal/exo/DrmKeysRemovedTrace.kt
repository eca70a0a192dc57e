/*
 * Supplies the fixed trace text "enter", logged when DRM keys are removed.
 */
package com.ixletor.vstb7.player.offline.internal.exo

internal object DrmKeysRemovedTrace : Function0<String> {
    override  fun invoke() = "enter"
}
