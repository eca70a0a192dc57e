package com.ixletor.vstb7.favourites

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.favourites.internal.model.SortByType
import com.ixletor.vstb7.favourites.internal.model.SortOrderType
import com.ixletor.vstb7.favourites.model.FavouritesCount
import com.ixletor.vstb7.favourites.model.FavouritesRecord

/**
 * Every operation is a suspend function and returns a Result whose failure side is an Error, so
 * callers must check the Result before using the value.
 */
interface FavouritesService {

    /**
     * Retrieves a list of [FavouritesRecord] per user given specific sorting and pagination information
     * @param pageNumber The page from which to start the items from. Default is 1
     * @param pageSize The number of favourites in the page. Default is 100
     * @param sortBy sorting method that can be applied to the returned [FavouritesRecord] of a user. Default is TIMESTAMP
     * @param sortOrder sorting order that can be applied to the returned [FavouritesRecord] of a user. Default is DESC
     */
    suspend fun getFavourites(
        pageNumber: Int = DEFAULT_PAGE_NUM,
        pageSize: Int = DEFAULT_PAGE_SIZE,
        sortBy: SortByType = SortByType.TIMESTAMP,
        sortOrder: SortOrderType = SortOrderType.DESC
    ): Result<List<FavouritesRecord>, Error>

    /**
     * Retrieves a single favourite's [FavouritesRecord] given a unique property id
     */
    suspend fun getFavourite(contentId: String): Result<FavouritesRecord, Error>

    /**
     * Retrieves the user's [FavouritesCount].
     */
    suspend fun getFavouritesCount(): Result<FavouritesCount, Error>

    /**
     * Puts a single favourite given a unique property id.
     */
    suspend fun putFavourite(contentId: String): Result<Unit, Error>

    /**
     * Deletes a single favourite given a unique property id
     */
    suspend fun deleteFavourite(contentId: String): Result<Unit, Error>

    /**
     * These defaults apply only when callers omit the arguments. FavouritesServiceImpl leaves
     * pageNumber or pageSize out of the query when the value is zero or negative.
     */
    companion object {
        const val DEFAULT_PAGE_SIZE = 100
        const val DEFAULT_PAGE_NUM = 1
    }
}
