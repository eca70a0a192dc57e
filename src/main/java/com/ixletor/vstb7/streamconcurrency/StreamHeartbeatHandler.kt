package com.ixletor.vstb7.streamconcurrency

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.ixletor.vstb7.platform.PlatformClient
import com.ixletor.vstb7.streamconcurrency.internal.ConcurrencyDependencies.logger
import kotlinx.coroutines.launch

/**
 * A [Handler] which will perform heartbeats and schedule subsequent heartbeats to a [StreamConcurrencyService].
 * Scheduled heartbeats will happen every [intervalMillis] milliseconds.
 * @see Handler
 */
public class StreamHeartbeatHandler(
    looper: Looper,
    private val streamConcurrencyService: StreamConcurrencyService,
    private val platformClient: PlatformClient,
    private val intervalMillis: Long,
) : Handler(looper) {

    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        coroutineScope.launch {
            logger.trace(HEARTBEAT_PUT)
            streamConcurrencyService.putStream(platformClient)
        }
        // The next heartbeat is queued right away, not after the put finishes, so request time
        // does not stretch the interval and a failed put does not stop the chain.
        scheduleNextHeartbeat()
    }

    /**
     * Schedules a subsequent heartbeat based on the interval specified in the constructor.
     */
    public fun scheduleNextHeartbeat() {
        logger.trace(HEARTBEAT_SCHEDULE)
        // Each call queues one more delayed message, so calling this while a heartbeat is pending
        // starts a second chain alongside the first.
        sendEmptyMessageDelayed(HEARTBEAT_MESSAGE_IDENTIFIER, intervalMillis)
    }

    private companion object {
        const val HEARTBEAT_MESSAGE_IDENTIFIER = 0
    }
}
