package com.ixletor.vstb7.bookmarks

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.bookmarks.model.BookmarksCount
import com.ixletor.vstb7.bookmarks.model.BookmarksRecord
import com.ixletor.vstb7.error.Error

/**
 * The contract for Bookmark service
 *
 *
 * The implementation of this interface is provided by a factory associated with each service:
 *
 * * Bookmarks - [com.ixletor.vstb7.bookmarks.BookmarksServiceFactory]
 *
 *
 * @see [BookmarksServiceFactory]
 */
interface BookmarksService {


    /**
     * Asynchronously retrieve bookmark for the provided [contentId].
     *
     *
     * The BookmarkService [getBookmark][BookmarksService.getBookmark] is a suspension function.
     * It returns a [com.ixletor.vstb7.async.Result] type value which can be a success or error.
     *
     * @param contentId the ID of the content for which the bookmark is to be retrieved
     * @return `com.ixletor.vstb7.async.ResultSuccess` on a valid response. `com.ixletor.vstb7.async.ResultError` if an error occurred.
     */
    suspend fun getBookmark(contentId: String): Result<BookmarksRecord, out Error>


    /**
     * Asynchronously retrieve a page of bookmarks.
     *
     * @param pageNumber bookmarks list page number
     * @param pageSize number of bookmarks list entries to retrieve
     * @param sortBy optional sort criteria for the list
     * @param sortOrder optional sort order for the list
     * @return `com.ixletor.vstb7.async.ResultSuccess` on a valid response. `com.ixletor.vstb7.async.ResultError` if an error occurred.
     */
    suspend fun getBookmarks(pageNumber: Int = 1, pageSize: Int = 10, sortBy: String? = null, sortOrder: String? = null): Result<List<BookmarksRecord>, out Error>


    /**
     * Asynchronously retrieve bookmark counts for the Authenticated User
     *
     * @return `com.ixletor.vstb7.async.ResultSuccess` on a valid response. `com.ixletor.vstb7.async.ResultError` if an error occurred.
     */
    suspend fun getBookmarksCount(): Result<BookmarksCount, out Error>


    /**
     * Asynchronously saves a bookmark for the provided [contentId]
     *
     *
     * The BookmarkService [putBookmark][BookmarksService.putBookmark] is a suspension function.
     * It returns a [com.ixletor.vstb7.async.Result] type value which can be a success or error.
     *
     * @param contentId the id of the content which is to be bookmarked
     * @param offset the bookmark position in milliseconds
     * @param seasonId season asset id
     * @param episodeId episode asset id
     * @return `com.ixletor.vstb7.async.ResultSuccess` if successfully associated with content. `com.ixletor.vstb7.async.ResultError` error occurred.
     */
    suspend fun putBookmark(contentId: String, offset: Long, seasonId : String? = null, episodeId : String? = null) : Result<Unit, out com.ixletor.vstb7.error.Error>

    /**
     * Asynchronously deletes a bookmark for the provided [contentId]
     *
     *
     * The BookmarkService [deleteBookmark][BookmarksService.deleteBookmark] is a suspension function.
     * It returns a [com.ixletor.vstb7.async.Result] type value which can be a success or error.
     *
     * @param contentId the id of the content from which bookmark to be removed
     * @return `com.ixletor.vstb7.async.ResultSuccess` on a valid response. `com.ixletor.vstb7.async.ResultError` if an error occurred.
     */
    suspend fun deleteBookmark(contentId: String) : Result<Unit, out com.ixletor.vstb7.error.Error>

}
