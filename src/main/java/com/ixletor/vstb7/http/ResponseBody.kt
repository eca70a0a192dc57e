package com.ixletor.vstb7.http

import java.io.InputStream

/**
 * Raw body of a response as it was downloaded.
 */
abstract class ResponseBody {
    abstract fun contentType(): String
    abstract fun contentLength(): Long
    abstract fun byteStream(): InputStream
    abstract fun bytes(): ByteArray
}
