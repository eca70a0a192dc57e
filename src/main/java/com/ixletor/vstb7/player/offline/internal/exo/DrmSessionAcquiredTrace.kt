/*
 * Supplies the fixed trace text "enter", logged when a DRM session is acquired.
 */
package com.ixletor.vstb7.player.offline.internal.exo

internal object DrmSessionAcquiredTrace: Function0<String> {
    override  fun invoke() = "enter"
}
