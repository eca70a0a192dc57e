/*
 * Lazy message supplier whose fixed text reports that a cached token is being returned.
 */
package com.ixletor.vstb7.platform.internal

internal object ReturningCachedTokenMessage : () -> String {
    override fun invoke(): String = "returning cached token"
}
