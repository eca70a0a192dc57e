package com.ixletor.vstb7.internal

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.http.HttpClient
import com.ixletor.vstb7.http.internal.OkHttpClientAdapter
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.logging.internal.AndroidLogger
import com.ixletor.vstb7.store.KeyValueStore
import com.ixletor.vstb7.store.internal.AndroidKeyValueStore

open class AndroidFoundationFactory : FoundationFactory() {
    /**
     * Built on first request; after that this factory instance returns the same builder every
     * time.
     */
    private val httpClientBuilder: HttpClient.Builder by lazy {
        OkHttpClientAdapter.OkHttpClientBuilder()
    }

    companion object {
        // Instance of AndroidFoundationFactory which can be referenced in library
        private val androidFoundationFactory: AndroidFoundationFactory by lazy {
            AndroidFoundationFactory()
        }

        /**
         * Used by the library to get a Singleton instance of the AndroidFoundationFactory
         */
        @JvmStatic
        fun get(): AndroidFoundationFactory = androidFoundationFactory
    }

    override fun httpClientBuilder(): HttpClient.Builder = httpClientBuilder

    /**
     * platformContext is passed through as is, including null.
     */
    override fun keyValueStoreFor(storeName: String, platformContext: Any?): KeyValueStore {
        return AndroidKeyValueStore.keyValueStoreFor(
            applicationContext = platformContext,
            storeName = storeName
        )
    }

    /**
     * construct a logger via this factory and the given lambda by passing a [Logger.Builder],
     * configuring it and calling the [Logger.Builder.build] function on it.
     * Example:
     *
     *     factory.loggerWith { tag(name) }
     *
     */
    override fun loggerWith(logBuilderBlock: Logger.Builder.() -> Logger.Builder): Logger {
        // The block must return a builder, and build() runs on whatever it returns, which need not
        // be the one passed in.
        return logBuilderBlock(AndroidLogger.AndroidBuilder()).build()
    }
}
