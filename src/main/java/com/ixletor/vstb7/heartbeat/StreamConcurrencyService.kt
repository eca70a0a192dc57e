/*
 * Suspending calls to register or remove a device's stream, returning Unit or an Error.
 */
package com.ixletor.vstb7.heartbeat

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error

interface StreamConcurrencyService {
    suspend fun putStream(deviceId: String): Result<Unit, out Error>

    suspend fun deleteStream(deviceId: String): Result<Unit, out Error>
}
