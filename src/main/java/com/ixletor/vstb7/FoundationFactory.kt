package com.ixletor.vstb7

import com.ixletor.vstb7.http.HttpClient
import com.ixletor.vstb7.internal.AndroidFoundationFactory
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.store.KeyValueStore

/**
 * Creates the platform services the SDK runs on: HTTP clients, key-value stores and loggers.
 */
abstract class FoundationFactory {
    abstract fun httpClientBuilder(): HttpClient.Builder
    abstract fun keyValueStoreFor(storeName: String, platformContext: Any?): KeyValueStore
    abstract fun loggerWith(logBuilderBlock: Logger.Builder.() -> Logger.Builder): Logger

    companion object {
        @JvmStatic
        fun defaultPlatformFactory(): FoundationFactory = AndroidFoundationFactory.get()
    }
}
