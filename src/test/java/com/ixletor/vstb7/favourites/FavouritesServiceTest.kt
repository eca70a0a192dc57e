/*
 * Runs a factory-built FavouritesService against the ServicesJs stub through create, lookup, list,
 * count and delete. It then checks the bodies, query and path the stub logged, in call order.
 */
package com.ixletor.vstb7.favourites

import com.ixletor.ServicesJs
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.platform.PlatformAuthorizer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** FavouritesService (reached by no React Native module) against the stub server, and the requests it sends. */
@RunWith(RobolectricTestRunner::class)
class FavouritesServiceTest {
    /**
     * The cast throws for a Failure, so any failing call fails the test at that point.
     */
    private fun <T> Result<T, *>.value() = (this as Result.Success).value

    @Test
    fun favouritesAreCreatedLookedUpListedCountedAndDeleted() {
        val s = ServicesJs()
        try {
            val favourites = FavouritesServiceFactory.createFavouritesService(s.stub.baseUrl(), PlatformAuthorizer.getInstance()!!)
            runBlocking {
                favourites.putFavourite("media-1").value()
                favourites.putFavourite("media-2").value()
                assertEquals("media-1", favourites.getFavourite("media-1").value().contentId)
                assertEquals(setOf("media-1", "media-2"), favourites.getFavourites().value().map { it.contentId }.toSet())
                assertEquals(2, favourites.getFavouritesCount().value().count)
                favourites.deleteFavourite("media-2").value()
                assertEquals(1, favourites.getFavouritesCount().value().count)
                // Once deleted, the lookup fails, and the failure carries the stub's internal
                // error code.
                assertEquals(40010203, (favourites.getFavourite("media-2") as Result.Failure).value.internalError?.errorCode)
            }
            // After the first logged request is dropped, the indices follow the calls: 0–1 the
            // puts, 2 the lookup, 3 the list, 4 the count, 5 the delete.
            val requests = s.logged().drop(1)
            assertEquals("""{"itemId":"media-1"}""", requests[0].body())
            // getFavourites() with no arguments sends this default paging and sort query.
            assertEquals(mapOf("pageNumber" to "1", "pageSize" to "100", "sort" to "DESC", "order" to "ut"), requests[3].query())
            // The delete names the item both in its path and in a JSON body.
            assertEquals(listOf("/user/favorite/delete/media-2", """{"itemId":"media-2"}"""), listOf(requests[5].path(), requests[5].body()))
        } finally {
            s.close()
        }
    }
}
