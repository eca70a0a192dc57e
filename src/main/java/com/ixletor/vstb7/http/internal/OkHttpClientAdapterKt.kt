@file:JvmName("OkHttpClientAdapterKt")

package com.ixletor.vstb7.http.internal

import com.ixletor.vstb7.http.HttpLogLevel
import okhttp3.logging.HttpLoggingInterceptor

/**
 * This when is exhaustive, so adding an HttpLogLevel value fails compilation until it is mapped
 * here.
 */
fun HttpLogLevel.toLoggingInterceptorLogLevel(): HttpLoggingInterceptor.Level =
    when (this) {
        HttpLogLevel.NONE -> HttpLoggingInterceptor.Level.NONE
        HttpLogLevel.BASIC -> HttpLoggingInterceptor.Level.BASIC
        HttpLogLevel.HEADERS -> HttpLoggingInterceptor.Level.HEADERS
        HttpLogLevel.BODY -> HttpLoggingInterceptor.Level.BODY

    }
