package com.ixletor.vstb7.streamconcurrency

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.platform.PlatformClient
import com.ixletor.vstb7.streamconcurrency.error.StreamConcurrencyError

/**
 * A service for reporting the end user's heartbeat to prevent from reaching a limit defined by the provider.
 */
public interface StreamConcurrencyService {

    /**
     * Report the end user's Heartbeat to the platform.
     * @param client A [PlatformClient] containing information regarding the user and end device.
     * @return a [Result] which will resolve to a [Unit] on success or an [Error] in failure.
     */
    public suspend fun putStream(client: PlatformClient): Result<Unit, out Error>

    /**
     * Delete a Heartbeat from the platform's user stream.
     * @param client A [PlatformClient] containing information regarding the user and end device.
     * @return a [Result] which will resolve to a [Unit] on success or an [Error] in failure.
     */
    public suspend fun deleteStream(client: PlatformClient): Result<Unit, out Error>

    /**
     * Access to an error converter useful to convert from an [Error] to a more meaningful [StreamConcurrencyError].
     */
    public fun getErrorConverter(): ErrorConverter

    /**
     * Error converter useful to convert from an [Error] to a more meaningful [StreamConcurrencyError].
     */
    public interface ErrorConverter {
        /**
         * @return a [StreamConcurrencyError] from an [Error]
         */
        public fun processError(error: Error): StreamConcurrencyError
    }
}
