/*
 * Defines the closed set of player events, split into user requests, playback notifications and a
 * system group, so a `when` over any group can be exhaustive.
 */
package com.ixletor.vstb7.player.internal

import com.ixletor.vstb7.error.Error

sealed class PlayerEvent {

    /**
     * Requests a caller makes of the player; only Abort and Seek carry data, and the rest are
     * singletons.
     */
    sealed class UserEvent : PlayerEvent() {

        /**
         * Abort player with an error.
         */
        data class Abort(val error: Error): UserEvent()

        object Load: UserEvent()

        object Pause: UserEvent()

        object Play: UserEvent()

        data class Seek(val seekPosMillis: Long): UserEvent()

        object SeekToLiveEdge: UserEvent()

        object Stop: UserEvent()
    }

    sealed class PlaybackEvent : PlayerEvent() {

        object Started: PlaybackEvent()

        object Ready : PlaybackEvent()

        object RenderStarted: PlaybackEvent()

        object BufferingStarted: PlaybackEvent()

        object BufferingEnded: PlaybackEvent()

        /**
         * Pairs the current position with the total duration, so one event is enough to compute
         * progress.
         */
        data class PlaybackProgress(val currentTimeMillis: Long, val durationMillis: Long): PlaybackEvent()

        object SeekStarted : PlaybackEvent()

        object SeekEnded: PlaybackEvent()

        object Ended: PlaybackEvent()

        data class PlaybackError(val error: Error) : PlaybackEvent()

        object Disposed: PlaybackEvent()

        object Stopped: PlaybackEvent()

    }

    sealed class SystemEvent : PlayerEvent() {



    }

}
