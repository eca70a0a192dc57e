package com.ixletor.vstb7.player.event

/**
 * Sends a stream timeline event, with the action suggested to the player, to its listeners.
 */
interface EventSender {
    fun send(streamTimelineEvent: StreamTimelineEvent, suggestedAction: Action, metadata: StreamTimelineMetadata? = null)
}
