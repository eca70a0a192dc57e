package com.ixletor.vstb7.player.ima.model

import com.ixletor.vstb7.player.ad.AdOverlayUIScope
import com.ixletor.vstb7.player.ad.AdRequest

/**
 * This class is used by IMA player for request.
 *
 * @property adTagUrl The VAST/VPAID URI used to retrieve the ad assets.
 */
data class GoogleIMAAdRequest(override val adTagUrl: String) : AdRequest {
    override val adOverlayUIScopes: List<AdOverlayUIScope> = emptyList()
}
