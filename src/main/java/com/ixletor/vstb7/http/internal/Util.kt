/*
 * Keeps one lazily built Moshi instance for callers to share, and checks that a slice of an array
 * lies within its bounds.
 */
package com.ixletor.vstb7.http.internal

import com.squareup.moshi.Moshi

internal object Util {
    private val moshiInstance: Moshi by lazy { Moshi.Builder().build() }

    fun getMoshi(): Moshi = moshiInstance

    /**
     * Throws ArrayIndexOutOfBoundsException unless [offset, offset + count) lies within arrayLength.
     */
    fun checkOffsetAndCount(arrayLength: Long, offset: Long, count: Long) {
        // `offset or count` is negative exactly when either value is negative. Comparing
        // `arrayLength - offset` avoids overflowing `offset + count`: with length 10 and offset 4,
        // count 6 passes and count 7 throws.
        if (offset or count < 0 || offset > arrayLength || arrayLength - offset < count) {
            throw ArrayIndexOutOfBoundsException("length=$arrayLength, offset=$offset, count=$count")
        }
    }
}
