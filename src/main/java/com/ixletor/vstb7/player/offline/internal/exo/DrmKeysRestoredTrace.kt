/*
 * Supplies the fixed trace text "enter", logged when DRM keys are restored.
 */
package com.ixletor.vstb7.player.offline.internal.exo

internal object DrmKeysRestoredTrace : Function0<String> {
    override  fun invoke() = "enter"
}
