package com.ixletor.vstb7.http

/**
 * How much of each request and response the client logs.
 */
enum class HttpLogLevel { NONE, BASIC, HEADERS, BODY }
