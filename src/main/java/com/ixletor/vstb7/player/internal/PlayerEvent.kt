package com.ixletor.vstb7.player.internal

import com.ixletor.vstb7.error.Error

/**
 * Sealed, so a when over these events can be exhaustive without an else branch.
 */
sealed class PlayerEvent {

    sealed class UserEvent : PlayerEvent() {

        /**
         * Abort player with an error.
         */
        data class Abort(val error: Error): UserEvent()

        object Play: UserEvent()

        object Pause: UserEvent()

        object Resume: UserEvent()

        /**
         * Target position is in milliseconds.
         */
        data class Seek(val seekPosMillis: Long): UserEvent()

        object Stop: UserEvent()

        object Retry: UserEvent()
    }

    sealed class PlaybackEvent : PlayerEvent() {

        object Started: PlaybackEvent()

        object Stalled : PlaybackEvent()

        object Buffering: PlaybackEvent()

        object Ready: PlaybackEvent()

        object Idle: PlaybackEvent()

        /**
         * Both values are in milliseconds; for example, 30000 of 120000 means a quarter has
         * played.
         */
        data class PlaybackProgress(val currentTimeMillis: Long, val durationMillis: Long): PlaybackEvent()

        object Ended : PlaybackEvent()

        object Completed: PlaybackEvent()

        object Paused: PlaybackEvent()

        data class PlaybackError(val error: Error) : PlaybackEvent()

        object Loading: PlaybackEvent()

        object Stopped: PlaybackEvent()

    }

    sealed class SystemEvent : PlayerEvent() {



    }

}
