/*
 * Maps a media type and DRM scheme to a license handler, sharing one DRM delegate and logger with
 * each handler it builds.
 */
package com.ixletor.vstb7.player.offline.internal.exo

import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.drm.DRMDelegate
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.MediaType

/**
 * Default factory for producting [LicenseHandler] for a
 * particular DRM scheme and media type.
 */
class DefaultLicenseHandlerFactory(private val drmDelegate: DRMDelegate, private val logger: Logger) : LicenseHandlerFactory {

    override fun createLicenseHandler(
        mediaType: MediaType,
        drmScheme: DRMScheme
    ): LicenseHandler {

        // Both must match: HLS with Widevine, or DASH with another scheme, gets the empty handler.
        if (mediaType == MediaType.DASH && drmScheme == DRMScheme.WIDEVINE) {
            return ExoLicenseHandler(drmDelegate, logger)
        }

        return EmptyLicenseHandler()
    }
}
