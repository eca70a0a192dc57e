/*
 * Holds one HttpClient with 15-second connect and read timeouts, built once when the object is
 * first initialized; getClient hands that same instance to every caller, so all favourites
 * requests share it.
 */
package com.ixletor.vstb7.favourites.impl

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.http.HttpClient
import com.ixletor.vstb7.logging.Logger
import java.util.concurrent.TimeUnit

internal object FavouritesHttpClients {
    private val client: HttpClient
    private val logger = FoundationFactory.defaultPlatformFactory().loggerWith {
        prefixCallSiteInfo(true)
        maxVerboseLevel(Logger.Level.TRACE)
    }

    init {
        client = FoundationFactory.defaultPlatformFactory().httpClientBuilder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    fun getClient(): HttpClient {
        return client
    }
}
