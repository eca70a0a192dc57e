package com.ixletor.vstb7.heartbeat

import com.ixletor.vstb7.player.ComposablePlayer

/**
 * Interface defining heartbeat manager, the entity to
 * perform heartbeat reporting automatically.
 */
interface HeartbeatManager {

    /**
     * The [ComposablePlayer] being monitored for sending heartbeats
     */
    val player: ComposablePlayer

    /**
     * [HeartbeatService] to use for reporting the heartbeats.
     */
    var heartbeatService: HeartbeatService?

    /**
     * The service instance to use for sending stream related updates to the platform services
     */
    var streamConcurrencyService: StreamConcurrencyService?


    /**
     * Whether the manager runs in multi-stream mode.
     */
    var multiStreamMode: Boolean

}
