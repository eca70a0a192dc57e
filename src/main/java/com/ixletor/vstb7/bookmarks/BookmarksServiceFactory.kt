package com.ixletor.vstb7.bookmarks

import com.ixletor.vstb7.bookmarks.remote.RemoteBookmarksService
import com.ixletor.vstb7.bookmarks.remote.BookmarksClients.getHttpClient
import com.ixletor.vstb7.http.HttpClient
import com.ixletor.vstb7.platform.PlatformAuthorizer

/**
 * Factory to create service objects to provide bookmark related functionality <br/>
 *
 */
class BookmarksServiceFactory {
    companion object {
        /**
         * Provides instance of [BookmarksService]
         *
         * @param bookmarksEndPointURL bookmark service endpoint URL
         * @param platformAuthorizer to pass customer auth values if required
         * @param httpClient custom http client
         *
         * @see BookmarksService
         */
        @JvmStatic
        fun createBookmarksService(
            bookmarksEndPointURL: String,
            platformAuthorizer: PlatformAuthorizer, httpClient: HttpClient = getHttpClient()): BookmarksService {

            // When httpClient is omitted, getHttpClient() is evaluated on each call, and every
            // call returns a new RemoteBookmarksService.
            return RemoteBookmarksService(bookmarksEndPointURL, platformAuthorizer, httpClient);
        }
    }
}
