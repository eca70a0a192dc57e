/*
 * Implements the bookmarks service against a remote endpoint. Each method builds a request on the
 * shared base URL plus a fixed path, wraps it in an AuthorizedHttpCall with the platform
 * authorizer and awaits it. It then resolves the platform response into a Result. Request and
 * response types are given both as type arguments and as runtime Class or Type values, so the HTTP
 * layer knows how to write bodies and parse replies. Replies come in three shapes, each with its
 * matching resolver: no data, a single item or a list. The class keeps no state beyond its three
 * constructor values.
 */
package com.ixletor.vstb7.bookmarks.remote

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.bookmarks.BookmarksService
import com.ixletor.vstb7.bookmarks.internal.model.BookmarksPutRecord
import com.ixletor.vstb7.bookmarks.model.BookmarksCount
import com.ixletor.vstb7.bookmarks.model.BookmarksRecord
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.http.HttpClient
import com.ixletor.vstb7.platform.PlatformAuthorizer
import com.ixletor.vstb7.platform.awaitPlatformResult
import com.ixletor.vstb7.platform.internal.AuthorizedHttpCall
import com.ixletor.vstb7.platform.model.MultiDataResponse
import com.ixletor.vstb7.platform.model.NoDataResponse
import com.ixletor.vstb7.platform.model.SingleDataResponse
import com.ixletor.vstb7.platform.resolveServiceMultiDataResult
import com.ixletor.vstb7.platform.resolveServiceNoDataResult
import com.ixletor.vstb7.platform.resolveServiceSingleDataResult
import com.squareup.moshi.Types

/**
 * bookmarkEndPointURL is the base for every request, and each method appends its own path segment
 * to it.
 */
internal class RemoteBookmarksService(
    private val bookmarkEndPointURL: String,
    private val platformAuthorizer: PlatformAuthorizer,
    private val httpClient: HttpClient
) : BookmarksService {

    /* ********************************************************************************************
     *
     * Interface Functions
     *
     * *******************************************************************************************/

    override suspend fun deleteBookmark(contentId: String): Result<Unit, Error> {
        // The content id goes both into the path and into the body sent with the DELETE.
        val requestBody = BookmarksRecord(contentId = contentId)

        // No data comes back, so the result resolves to Unit on success or to an Error.
        return AuthorizedHttpCall<BookmarksRecord, NoDataResponse>(platformAuthorizer,
                                  httpClient,
                                  BookmarksRecord::class.java,
                                  NoDataResponse::class.java,
                                  httpClient.callWith(BookmarksRecord::class.java, NoDataResponse::class.java) {
                                      url(bookmarkEndPointURL)
                                      // The id is interpolated directly into the path, so id abc
                                      // targets user/bookmark/delete/abc.
                                      pathSegment("user/bookmark/delete/$contentId")
                                      delete(requestBody)
                                  })
                .awaitPlatformResult()
                .resolveServiceNoDataResult()
    }

    /**
     *  Performs request
     *  GET -> `user/bookmark/lookup/{contentId}`
     */
    override suspend fun getBookmark(contentId: String): Result<BookmarksRecord, Error> {
        // Builds the generic type SingleDataResponse<BookmarksRecord> at runtime, because a class
        // literal alone cannot carry the type argument the parser needs.
        val returnType = Types.newParameterizedType(SingleDataResponse::class.java, BookmarksRecord::class.java)
        // Unit as the request type marks a call with no body, and resolveServiceSingleDataResult
        // unwraps the single record from the response.
        return AuthorizedHttpCall<Unit, SingleDataResponse<BookmarksRecord>>(platformAuthorizer,
                                  httpClient,
                                  Unit::class.java,
                                  returnType,
                                  httpClient.callWith(Unit::class.java, returnType) {
                                      url(bookmarkEndPointURL)
                                      pathSegment("user/bookmark/lookup/$contentId")
                                      get()
                                  })
                .awaitPlatformResult()
                .resolveServiceSingleDataResult()
    }

    /**
     *  Performs request.
     *  GET -> `user/bookmark/list`.
     *  Page number and page size are only sent when greater than zero,
     *  sortBy and sortOrder only when not null.
     */
    override suspend fun getBookmarks(pageNumber: Int,
                                      pageSize: Int,
                                      sortBy: String?,
                                      sortOrder: String?): Result<List<BookmarksRecord>, Error> {

        // A HashMap, so query parameter order is not fixed. Example: pageNumber 2, pageSize 0,
        // sortBy null, sortOrder "asc" yields only pageNumber=2 and order=asc.
        val params = hashMapOf<String, String>()

        if (pageNumber > 0) {
            params["pageNumber"] = "$pageNumber"
        }
        if (pageSize > 0) {
            params["pageSize"] = "$pageSize"
        }
        if (sortOrder != null) {
            // The query keys differ from the argument names: sortOrder goes out as order and
            // sortBy as sort.
            params["order"] = sortOrder
        }
        if (sortBy != null) {
            params["sort"] = sortBy
        }

        // MultiDataResponse<BookmarksRecord> must be built as a parameterized type so that the
        // list items parse as records.
        val returnType = Types.newParameterizedType(MultiDataResponse::class.java, BookmarksRecord::class.java)
        return AuthorizedHttpCall<Unit, MultiDataResponse<BookmarksRecord>>(platformAuthorizer,
                                  httpClient,
                                  Unit::class.java,
                                  returnType,
                                  httpClient.callWith(Unit::class.java, returnType) {
                                      url(bookmarkEndPointURL)
                                      pathSegment("user/bookmark/list")
                                      queryParameters(params)
                                      get()
                                  })
                .awaitPlatformResult()
                .resolveServiceMultiDataResult()
    }

    /**
     *  Performs request.
     *  GET -> `user/bookmark/count`
     */
    override suspend fun getBookmarksCount(): Result<BookmarksCount, Error> {
        // Follows the same single-item pattern as getBookmark, here parsing a BookmarksCount.
        val returnType = Types.newParameterizedType(SingleDataResponse::class.java, BookmarksCount::class.java)
        return AuthorizedHttpCall<Unit, SingleDataResponse<BookmarksCount>>(platformAuthorizer,
                                  httpClient,
                                  Unit::class.java,
                                  returnType,
                                  httpClient.callWith(Unit::class.java, returnType) {
                                      url(bookmarkEndPointURL)
                                      pathSegment("user/bookmark/count")
                                      get()
                                  })
                .awaitPlatformResult()
                .resolveServiceSingleDataResult()
    }

    /**
     * Sends contentId, offset and the optional season and episode ids in the body of a PUT to
     * user/bookmark/create, and returns Unit on success.
     */
    override suspend fun putBookmark(contentId: String,
                                     offset: Long,
                                     seasonId: String?,
                                     episodeId: String?): Result<Unit, Error> {

        // A null seasonId or episodeId is passed into the record unchanged.
        val requestBody = BookmarksPutRecord(contentId,
                                             offset,
                                             seasonId,
                                             episodeId)

        // Only this call sets an explicit accept header, asking for a JSON reply.
        val headers = mapOf(Pair("accept", "application/json"))

        return AuthorizedHttpCall<BookmarksPutRecord, NoDataResponse>(platformAuthorizer,
                                  httpClient,
                                  BookmarksPutRecord::class.java,
                                  NoDataResponse::class.java,
                                  httpClient.callWith(BookmarksPutRecord::class.java, NoDataResponse::class.java) {
                                      url(bookmarkEndPointURL)
                                      pathSegment("user/bookmark/create")
                                      put(requestBody)
                                      headers(headers)
                                  })
                .awaitPlatformResult()
                .resolveServiceNoDataResult()
    }
}
