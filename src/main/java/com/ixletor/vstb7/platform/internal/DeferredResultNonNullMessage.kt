/*
 * Lazy message supplier that returns fixed text about a non-null deferred token result.
 */
package com.ixletor.vstb7.platform.internal

internal object DeferredResultNonNullMessage : () -> String {
    override fun invoke() = "deferredEnsureTokenResult is non-null"
}
