package com.ixletor.vstb7.player.offline.internal.exo

import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.MediaType

/**
 * Produces the [LicenseHandler] for a media type and DRM scheme.
 */
interface LicenseHandlerFactory {
    fun createLicenseHandler(mediaType: MediaType, drmScheme: DRMScheme): LicenseHandler
}
