package com.ixletor.vstb7.platform

import kotlinx.coroutines.CoroutineScope

/**
 * Owner of a scope whose coroutines live as long as the owner.
 */
interface CoroutineScopeContainer {
    val coroutineScope: CoroutineScope
}
