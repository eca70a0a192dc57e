/*
 * Creates the FavouritesService implementation from an endpoint URL and a PlatformAuthorizer;
 * @JvmStatic lets Java call it on FavouritesServiceFactory without going through Companion.
 */
package com.ixletor.vstb7.favourites

import com.ixletor.vstb7.favourites.impl.FavouritesServiceImpl
import com.ixletor.vstb7.platform.PlatformAuthorizer

class FavouritesServiceFactory {
    companion object {
        @JvmStatic
        fun createFavouritesService(
            favouritesEndPointURL: String,
            platformAuthorizer: PlatformAuthorizer,
        ): FavouritesService {
            return FavouritesServiceImpl(favouritesEndPointURL, platformAuthorizer)
        }
    }
}
