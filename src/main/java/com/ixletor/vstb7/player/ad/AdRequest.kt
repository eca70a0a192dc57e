/*
 * Bundles an ad tag URL with the overlay views and their scopes.
 */
package com.ixletor.vstb7.player.ad

interface AdRequest {
    val adTagUrl: String
    val adOverlayUIScopes: List<AdOverlayUIScope>
}
