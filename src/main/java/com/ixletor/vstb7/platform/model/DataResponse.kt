package com.ixletor.vstb7.platform.model

/**
 * Envelope of every platform service response; header.code 0 means success.
 */
abstract class DataResponse(@Suppress("UNUSED_PARAMETER") unused: Any? = null) {
    abstract val header: ResponseHeader
}
