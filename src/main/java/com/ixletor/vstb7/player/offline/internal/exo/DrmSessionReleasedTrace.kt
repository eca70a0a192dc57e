/*
 * Supplies the fixed trace text "enter", logged when a DRM session is released.
 */
package com.ixletor.vstb7.player.offline.internal.exo

internal object DrmSessionReleasedTrace : Function0<String> {
    override fun invoke() = "enter"
}
