/*
 * Implements the favourites operations as authorized HTTP calls against the configured endpoint,
 * with one path per operation. Each method takes the shared client from FavouritesHttpClients and
 * builds the request with callWith. It wraps that request in an AuthorizedHttpCall together with
 * the platformAuthorizer, then suspends on awaitPlatformResult. The reply goes through the
 * resolver that matches its envelope: multi-data for the list, single-data for lookup and count,
 * and no-data for put and delete. The methods keep no mutable state of their own, so they can be
 * called in any order.
 */
package com.ixletor.vstb7.favourites.impl

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.favourites.FavouritesService
import com.ixletor.vstb7.favourites.internal.model.FavouritesRequest
import com.ixletor.vstb7.favourites.internal.model.SortByType
import com.ixletor.vstb7.favourites.internal.model.SortOrderType
import com.ixletor.vstb7.favourites.model.FavouritesCount
import com.ixletor.vstb7.favourites.model.FavouritesRecord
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
 * Path segments appended to favouriteEndPointURL; lookup and delete also append a slash and the
 * content id.
 */
private const val FAVORITE_LIST = "user/favorite/list"
private const val FAVORITE_LOOKUP = "user/favorite/lookup"
private const val FAVORITE_COUNT = "user/favorite/count"
private const val FAVORITE_POST = "user/favorite/create"
private const val FAVORITE_DELETE = "user/favorite/delete"

/**
 * Both constructor values are kept for the instance's lifetime; the URL is the base for every
 * request path.
 */
class FavouritesServiceImpl(
    private val favouriteEndPointURL: String,
    private val platformAuthorizer: PlatformAuthorizer,
) : FavouritesService {

    override suspend fun getFavourites(
        pageNumber: Int,
        pageSize: Int,
        sortBy: SortByType,
        sortOrder: SortOrderType,
    ): Result<List<FavouritesRecord>, Error> {

        // Query parameters are gathered in a map so that non-positive paging values can be left
        // out.
        val parameterMap = HashMap<String, String>()

        // A page number of zero or below is omitted rather than sent; for example pageNumber 0
        // with pageSize 20 yields only pageSize=20 plus sort and order.
        if (pageNumber > 0) {
            parameterMap["pageNumber"] = pageNumber.toString()
        }

        if (pageSize > 0) {
            parameterMap["pageSize"] = pageSize.toString()
        }

        // The key sort carries sortOrder's enum constant name, DESC by default, while the key
        // order carries sortBy's type string.
        parameterMap["sort"] = sortOrder.name

        parameterMap["order"] = sortBy.type

        val client = FavouritesHttpClients.getClient()
        // Moshi needs the full generic type MultiDataResponse<FavouritesRecord> at runtime,
        // because erasure would otherwise drop the element type and the records could not be
        // deserialized.
        val parameterizedMultiFavoritesResponseType = Types.newParameterizedType(
            MultiDataResponse::class.java,
            FavouritesRecord::class.java
        )
        // The request has no body, hence Unit as the serialization type; the same response type is
        // given both to the wrapper and to callWith.
        val call: AuthorizedHttpCall<Unit, MultiDataResponse<FavouritesRecord>> =
            AuthorizedHttpCall(
                platformAuthorizer = platformAuthorizer,
                internalHttpClient = client,
                requestSerializationType = Unit::class.java,
                responseDeSerializationType = parameterizedMultiFavoritesResponseType,
                internalCall = client.callWith(Unit::class.java, parameterizedMultiFavoritesResponseType) {
                    url(favouriteEndPointURL)
                    pathSegment(FAVORITE_LIST)
                    queryParameters(parameterMap)
                    get()
                }
            )

        // Suspends until the call finishes; the multi-data resolver then turns the response into a
        // Result holding the record list or an Error.
        return call.awaitPlatformResult().resolveServiceMultiDataResult()
    }

    override suspend fun getFavourite(contentId: String): Result<FavouritesRecord, Error> {
        val client = FavouritesHttpClients.getClient()
        val parameterizedFavouritesRecordResponseType = Types.newParameterizedType(
            SingleDataResponse::class.java,
            FavouritesRecord::class.java
        )
        val call: AuthorizedHttpCall<Unit, SingleDataResponse<FavouritesRecord>> =
            AuthorizedHttpCall(
                platformAuthorizer = platformAuthorizer,
                internalHttpClient = client,
                requestSerializationType = Unit::class.java,
                responseDeSerializationType = parameterizedFavouritesRecordResponseType,
                internalCall = client.callWith(Unit::class.java, parameterizedFavouritesRecordResponseType) {
                    url(favouriteEndPointURL)
                    // The content id forms the last path segment, for example contentId abc gives
                    // user/favorite/lookup/abc, and no query parameters are sent.
                    pathSegment("$FAVORITE_LOOKUP/$contentId")
                    get()
                }
            )

        return call.awaitPlatformResult().resolveServiceSingleDataResult()
    }

    override suspend fun getFavouritesCount(): Result<FavouritesCount, Error> {
        val client = FavouritesHttpClients.getClient()
        // Only the payload type differs from the lookup: the count comes wrapped in
        // SingleDataResponse<FavouritesCount>.
        val parameterizedFavouritesCountResponseType = Types.newParameterizedType(
            SingleDataResponse::class.java,
            FavouritesCount::class.java
        )
        val call: AuthorizedHttpCall<Unit, SingleDataResponse<FavouritesCount>> =
            AuthorizedHttpCall(
                platformAuthorizer = platformAuthorizer,
                internalHttpClient = client,
                requestSerializationType = Unit::class.java,
                responseDeSerializationType = parameterizedFavouritesCountResponseType,
                internalCall = client.callWith(Unit::class.java, parameterizedFavouritesCountResponseType) {
                    url(favouriteEndPointURL)
                    pathSegment(FAVORITE_COUNT)
                    get()
                }
            )

        return call.awaitPlatformResult().resolveServiceSingleDataResult()
    }

    override suspend fun putFavourite(contentId: String): Result<Unit, Error> {
        // The content id travels in a FavouritesRequest body rather than in the path.
        val request = FavouritesRequest(contentId)
        val client = FavouritesHttpClients.getClient()
        val call: AuthorizedHttpCall<FavouritesRequest, NoDataResponse> =
            AuthorizedHttpCall(
                platformAuthorizer = platformAuthorizer,
                internalHttpClient = client,
                requestSerializationType = FavouritesRequest::class.java,
                responseDeSerializationType = NoDataResponse::class.java,
                internalCall = client.callWith(FavouritesRequest::class.java, NoDataResponse::class.java) {
                    url(favouriteEndPointURL)
                    pathSegment(FAVORITE_POST)
                    put(request)
                }
            )

        // The no-data resolver reduces the reply to Result<Unit, Error>, so callers learn only of
        // success or the Error.
        return call.awaitPlatformResult().resolveServiceNoDataResult()
    }

    override suspend fun deleteFavourite(contentId: String): Result<Unit, Error> {
        val request = FavouritesRequest(contentId)
        val client = FavouritesHttpClients.getClient()
        val call: AuthorizedHttpCall<FavouritesRequest, NoDataResponse> =
            AuthorizedHttpCall(
                platformAuthorizer = platformAuthorizer,
                internalHttpClient = client,
                requestSerializationType = FavouritesRequest::class.java,
                responseDeSerializationType = NoDataResponse::class.java,
                internalCall = client.callWith(FavouritesRequest::class.java, NoDataResponse::class.java) {
                    url(favouriteEndPointURL)
                    // Unlike put, the id is sent twice: once appended to the delete path and once
                    // in the FavouritesRequest body passed to delete.
                    pathSegment("$FAVORITE_DELETE/$contentId")
                    delete(request)
                }
            )

        return call.awaitPlatformResult().resolveServiceNoDataResult()
    }
}
