/*
 * Supplies the fixed trace text "enter", logged when the DRM session manager reports an error.
 */
package com.ixletor.vstb7.player.offline.internal.exo

internal object DrmSessionManagerErrorTrace : Function0<String> {
    override  fun invoke() = "enter"
}
