package com.ixletor.vstb7.http

import java.util.concurrent.TimeUnit

/**
 * Getters report Int milliseconds, while the Builder setters take a Long with a TimeUnit.
 */
interface HttpClient: Call.Factory {
    fun newBuilder(): Builder

    /**
     * Connect Timeout in milli seconds
     */
    val connectTimeoutMillis: Int
    /**
     * Read Timeout in milli seconds
     */
    val readTimeoutMillis: Int
    /**
     * Write Timeout in milli seconds
     */
    val writeTimeoutMillis: Int
    /**
     * Call Timeout in milli seconds
     */
    val callTimeoutMillis: Int

    /**
     * Each setter returns the Builder so calls can chain; build() creates the HttpClient.
     */
    interface Builder{
        fun build(): HttpClient
        fun connectTimeout(timeout: Long, unit: TimeUnit): Builder
        fun readTimeout(timeout: Long, unit: TimeUnit): Builder
        fun writeTimeout(timeout: Long, unit: TimeUnit): Builder

        /**
         * Sets the timeout for the complete [Call].
         *
         * @param [timeout]
         * @param [unit]
         */
        fun callTimeout(timeout: Long, unit: TimeUnit): Builder

        fun followRedirects(followRedirects: Boolean): Builder

        fun setLogLevel(level: HttpLogLevel): Builder
    }
}
