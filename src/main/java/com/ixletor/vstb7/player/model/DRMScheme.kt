/*
 * NONE maps to no UUID, so createDrmSessionManager returns null for it.
 */
package com.ixletor.vstb7.player.model

enum class DRMScheme {
    NONE, WIDEVINE, PLAYREADY, CLEARKEY
}
