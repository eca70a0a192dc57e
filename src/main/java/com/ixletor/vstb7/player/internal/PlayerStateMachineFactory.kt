/*
 * Builds the player's state machine as three sub-machines, one for playback, one for buffering and
 * one for seeking, each a lambda that maps the shared context, its current state and an event to a
 * TransitionInfo or null. The playback handler drives context.playerAdapter (load, play, pause,
 * seek, stop, dispose) and reports errors and stream end to context.listeners. User commands
 * mostly start adapter work, and adapter events (Ready, RenderStarted, Stopped, Ended,
 * PlaybackError) complete the move, so a typical run is IDLE, LOADING, LOADED, STARTED, then
 * STOPPING and IDLE. context.playbackProperties is the shared state: it is written by Seek and
 * Play before loading and read when Ready arrives. The buffering and seeking sub-machines only
 * flip between INACTIVE and ACTIVE and log.
 */
package com.ixletor.vstb7.player.internal

import com.ixletor.vstb7.player.model.BufferingState
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.SeekingState
import com.ixletor.vstb7.util.StateMachine
import com.ixletor.vstb7.util.TransitionInfo

/**
 * Logs the state and event, then picks a transition with a nested when on state and event; a null
 * result marks the event as unhandled in that state. Side effects are lambdas stored in
 * TransitionInfo, so nothing in a branch touches the adapter until StateMachine runs them. A
 * TransitionInfo whose target equals the current state is used for commands that act on the
 * adapter without changing state.
 */
private val playbackHandler:
    (PlayerStateMachineContext, PlaybackState, PlayerEvent) -> TransitionInfo<PlaybackState>? =
    { context, state, event ->
        val logger = context.logger
        logger.trace { "State = $state, Event = $event" }
        when (state) {
            // From IDLE only Load, Play and Seek are handled; everything else gives null.
            PlaybackState.IDLE -> {
                when {
                    // Load leaves autoPlayOnLoad as it is, so whether playback starts after Ready
                    // depends on earlier properties.
                    event == PlayerEvent.UserEvent.Load -> TransitionInfo(
                        sideEffect = { context.playerAdapter.load() },
                        target = PlaybackState.LOADING
                    )

                    // autoPlayOnLoad is set before load() is called, so the flag is already in
                    // place when the Ready handler in LOADING reads it. copy replaces the whole
                    // properties object and keeps initialStartTimeMs, so a Seek made earlier in
                    // IDLE still applies.
                    event == PlayerEvent.UserEvent.Play -> TransitionInfo(
                        sideEffect = {
                            context.playbackProperties =
                                context.playbackProperties.copy(autoPlayOnLoad = true)
                            context.playerAdapter.load()
                        },
                        target = PlaybackState.LOADING
                    )

                    // Before loading, a seek only records the position to start from once loaded.
                    event is PlayerEvent.UserEvent.Seek -> TransitionInfo(
                        sideEffect = {
                            context.playbackProperties =
                                context.playbackProperties.copy(initialStartTimeMs = event.seekPosMillis)
                        },
                        target = state
                    )

                    else -> null
                }
            }

            // LOADING waits for Ready or PlaybackError from the adapter; Load and Play give null
            // here, so a Play sent during loading does not set autoPlayOnLoad.
            PlaybackState.LOADING -> {
                when {
                    // Each Seek overwrites the stored start position, so the last one wins:
                    // Seek(5000) then Seek(12000) while loading makes Ready seek to 12000.
                    event is PlayerEvent.UserEvent.Seek -> TransitionInfo(
                        sideEffect = {
                            context.playbackProperties =
                                context.playbackProperties.copy(initialStartTimeMs = event.seekPosMillis)
                        },
                        target = state
                    )

                    // Stop only stops the adapter; reaching IDLE needs a Stopped event, and no
                    // reload is issued from this handler.
                    event == PlayerEvent.UserEvent.Stop -> TransitionInfo(
                        sideEffect = {
                            logger.trace { "stopping" }
                            context.playerAdapter.stop()
                        },
                        target = PlaybackState.STOPPING
                    )

                    // Abort stops the adapter like Stop and also hands the error to listeners; the
                    // machine still waits in STOPPING for Stopped before disposing.
                    event is PlayerEvent.UserEvent.Abort -> TransitionInfo(
                        sideEffect = {
                            logger.trace { "aborting with ${event.error}" }
                            context.playerAdapter.stop()
                            context.listeners.forEach {
                                // A listener whose get() returns null is skipped without notice;
                                // the same pattern is used for every listener call below.
                                it.get()?.onError(event.error)
                            }
                        },
                        target = PlaybackState.STOPPING
                    )

                    // The seek is issued before play so playback starts from the stored position;
                    // -1L means no start position was set. Example: Seek(30000) in IDLE, then
                    // Play, then Ready calls seek(30000) and then play(). This handler does not
                    // reset either property after using it.
                    event == PlayerEvent.PlaybackEvent.Ready -> TransitionInfo(
                        sideEffect = {
                            logger.trace { "playback ready" }
                            if (context.playbackProperties.initialStartTimeMs != -1L) {
                                context.playerAdapter.seek(context.playbackProperties.initialStartTimeMs)
                            }
                            if (context.playbackProperties.autoPlayOnLoad) {
                                // Only set by Play from IDLE or by earlier properties; a plain
                                // Load from IDLE leaves the flag as it was, so loading alone may
                                // not start playback.
                                context.playerAdapter.play()
                            }
                        },
                        target = PlaybackState.LOADED
                    )

                    // Errors skip STOPPING: the adapter is disposed at once and the machine
                    // returns to IDLE, where Load or Play loads again.
                    event is PlayerEvent.PlaybackEvent.PlaybackError -> TransitionInfo(
                        sideEffect = {
                            logger.trace { "error ${event.error}" }
                            context.playerAdapter.dispose()
                            context.listeners.forEach {
                                it.get()?.onError(event.error)
                            }
                        },
                        target = PlaybackState.IDLE
                    )

                    else -> null
                }
            }

            // LOADED means the source is ready but rendering has not begun; it is entered from
            // Ready, and from Ended in STARTED, PAUSED or STOPPING.
            PlaybackState.LOADED -> {
                when {
                    // Stays in LOADED; the move to STARTED comes only from the RenderStarted event.
                    event == PlayerEvent.UserEvent.Play -> TransitionInfo(
                        sideEffect = {
                            context.playerAdapter.play()
                        },
                        target = state
                    )

                    // Like every Stop and Abort branch, this only asks the adapter to stop;
                    // dispose happens later when Stopped arrives in STOPPING.
                    event == PlayerEvent.UserEvent.Stop -> TransitionInfo(
                        sideEffect = {
                            logger.trace { "stopping" }
                            context.playerAdapter.stop()
                        },
                        target = PlaybackState.STOPPING
                    )

                    // Once loaded, Seek goes straight to the adapter instead of being stored; the
                    // start and end of the seek are tracked by the seeking sub-machine through
                    // SeekStarted and SeekEnded.
                    event is PlayerEvent.UserEvent.Seek -> TransitionInfo(
                        sideEffect = {
                            logger.trace { "seeking" }
                            context.playerAdapter.seek(event.seekPosMillis)
                        },
                        target = state
                    )

                    // The playback state is left unchanged; only the adapter call is made.
                    event is PlayerEvent.UserEvent.SeekToLiveEdge -> TransitionInfo(
                        sideEffect = {
                            logger.trace { "SeekToDefaultPosition" }
                            context.playerAdapter.seekToLiveEdge()
                        },
                        target = state
                    )

                    // Same handling as Abort in LOADING: stop the adapter, notify listeners of the
                    // error, move to STOPPING.
                    event is PlayerEvent.UserEvent.Abort -> TransitionInfo(
                        sideEffect = {
                            logger.trace { "aborting with ${event.error}" }
                            context.playerAdapter.stop()
                            context.listeners.forEach {
                                it.get()?.onError(event.error)
                            }
                        },
                        target = PlaybackState.STOPPING
                    )

                    // RenderStarted carries no side effect and is the only way from LOADED to
                    // STARTED.
                    event == PlayerEvent.PlaybackEvent.RenderStarted -> TransitionInfo(
                        target = PlaybackState.STARTED
                    )

                    // The adapter is disposed at once, as in LOADING, and the machine returns to
                    // IDLE with listeners told of the error.
                    event is PlayerEvent.PlaybackEvent.PlaybackError -> TransitionInfo(
                        sideEffect = {
                            logger.trace { "error ${event.error}" }
                            context.playerAdapter.dispose()
                            context.listeners.forEach {
                                it.get()?.onError(event.error)
                            }
                        },
                        target = PlaybackState.IDLE
                    )

                    else -> null
                }
            }

            // STARTED handles the same seek, stop and abort commands as LOADED, plus Pause and
            // Ended.
            PlaybackState.STARTED -> {
                when {
                    // Pause moves to PAUSED as soon as the command is handled, without waiting for
                    // an adapter event.
                    event == PlayerEvent.UserEvent.Pause -> TransitionInfo(
                        sideEffect = {
                            context.playerAdapter.pause()
                        },
                        target = PlaybackState.PAUSED
                    )

                    event is PlayerEvent.UserEvent.Seek -> TransitionInfo(
                        sideEffect = {
                            logger.trace { "seeking" }
                            context.playerAdapter.seek(event.seekPosMillis)
                        },
                        target = state
                    )

                    event is PlayerEvent.UserEvent.SeekToLiveEdge -> TransitionInfo(
                        sideEffect = {
                            logger.trace { "SeekToDefaultPosition" }
                            context.playerAdapter.seekToLiveEdge()
                        },
                        target = state
                    )

                    event == PlayerEvent.UserEvent.Stop -> TransitionInfo(
                        sideEffect = {
                            logger.trace { "stopping" }
                            context.playerAdapter.stop()
                        },
                        target = PlaybackState.STOPPING
                    )

                    event is PlayerEvent.UserEvent.Abort -> TransitionInfo(
                        sideEffect = {
                            logger.trace { "aborting with ${event.error}" }
                            context.playerAdapter.stop()
                            context.listeners.forEach {
                                it.get()?.onError(event.error)
                            }
                        },
                        target = PlaybackState.STOPPING
                    )

                    // Ended in STARTED is the only branch that calls onStreamEnded; the machine
                    // drops back to LOADED, where Play starts the source again through the
                    // adapter.
                    event == PlayerEvent.PlaybackEvent.Ended -> TransitionInfo(
                        sideEffect = {
                            logger.trace { "end of source" }
                            context.listeners.forEach {
                                it.get()?.onStreamEnded()
                            }
                        },
                        target = PlaybackState.LOADED
                    )

                    // As in the other playing states, an error disposes the adapter and returns to
                    // IDLE without passing through STOPPING.
                    event is PlayerEvent.PlaybackEvent.PlaybackError -> TransitionInfo(
                        sideEffect = {
                            logger.trace { "error ${event.error}" }
                            context.playerAdapter.dispose()
                            context.listeners.forEach {
                                it.get()?.onError(event.error)
                            }
                        },
                        target = PlaybackState.IDLE
                    )

                    else -> null
                }
            }

            // PAUSED accepts the same seek, stop and abort commands as STARTED.
            PlaybackState.PAUSED -> {
                when {
                    // Resuming moves straight to STARTED after play(), unlike Play in LOADED,
                    // which waits for RenderStarted.
                    event == PlayerEvent.UserEvent.Play -> TransitionInfo(
                        sideEffect = {
                            context.playerAdapter.play()
                        },
                        target = PlaybackState.STARTED
                    )

                    event is PlayerEvent.UserEvent.Seek -> TransitionInfo(
                        sideEffect = {
                            logger.trace { "seeking" }
                            context.playerAdapter.seek(event.seekPosMillis)
                        },
                        target = state
                    )

                    event is PlayerEvent.UserEvent.SeekToLiveEdge -> TransitionInfo(
                        sideEffect = {
                            logger.trace { "SeekToDefaultPosition" }
                            context.playerAdapter.seekToLiveEdge()
                        },
                        target = state
                    )

                    event == PlayerEvent.UserEvent.Stop -> TransitionInfo(
                        sideEffect = {
                            logger.trace { "stopping" }
                            context.playerAdapter.stop()
                        },
                        target = PlaybackState.STOPPING
                    )

                    event is PlayerEvent.UserEvent.Abort -> TransitionInfo(
                        sideEffect = {
                            logger.trace { "aborting with ${event.error}" }
                            context.playerAdapter.stop()
                            context.listeners.forEach {
                                it.get()?.onError(event.error)
                            }
                        },
                        target = PlaybackState.STOPPING
                    )

                    // Ended while paused only logs; listeners get no onStreamEnded call here,
                    // unlike in STARTED.
                    event == PlayerEvent.PlaybackEvent.Ended -> TransitionInfo(
                        sideEffect = {
                            logger.trace { "end of source" }
                        },
                        target = PlaybackState.LOADED
                    )

                    // Error handling matches the other states: dispose, notify listeners, return
                    // to IDLE.
                    event is PlayerEvent.PlaybackEvent.PlaybackError -> TransitionInfo(
                        sideEffect = {
                            logger.trace { "error ${event.error}" }
                            context.playerAdapter.dispose()
                            context.listeners.forEach {
                                it.get()?.onError(event.error)
                            }
                        },
                        target = PlaybackState.IDLE
                    )

                    else -> null
                }
            }

            // STOPPING handles only adapter events; every user command, including Load and Play,
            // gives null until the adapter reports Stopped, Ended or an error.
            PlaybackState.STOPPING -> {
                when {
                    // Ended during stopping leads to LOADED rather than IDLE, and the adapter is
                    // not disposed on this path.
                    event == PlayerEvent.PlaybackEvent.Ended -> TransitionInfo(
                        sideEffect = {
                            logger.trace { "end of source" }
                        },
                        target = PlaybackState.LOADED
                    )

                    // Stopped is the normal end of every Stop and Abort: the adapter is disposed
                    // here and the machine is back in IDLE, ready for Load or Play.
                    event == PlayerEvent.PlaybackEvent.Stopped -> TransitionInfo(
                        sideEffect = {
                            logger.trace { "stopped" }
                            context.playerAdapter.dispose()
                        },
                        target = PlaybackState.IDLE
                    )

                    // An error while stopping also disposes and returns to IDLE, with listeners
                    // told of the error.
                    event is PlayerEvent.PlaybackEvent.PlaybackError -> TransitionInfo(
                        sideEffect = {
                            logger.trace { "error ${event.error}" }
                            context.playerAdapter.dispose()
                            context.listeners.forEach {
                                it.get()?.onError(event.error)
                            }
                        },
                        target = PlaybackState.IDLE
                    )

                    else -> null
                }
            }
        }
    }

/**
 * Tracks only whether the adapter is buffering, separate from the playback state; its event type
 * is PlaybackEvent, so user commands cannot reach it. The side effects only log.
 */
private val bufferingHandler:
        (PlayerStateMachineContext, BufferingState, PlayerEvent.PlaybackEvent) -> TransitionInfo<BufferingState>? =
    { context, state, event ->

        val logger = context.logger
        logger.trace { "Buffering transition handler" }
        logger.trace { "State: $state" }
        logger.trace { "Event: $event" }
        when (state) {

            // Repeated BufferingStarted events while ACTIVE give null, so the state does not flip twice.
            BufferingState.INACTIVE -> {
                when {
                    // Only BufferingStarted leaves INACTIVE; BufferingEnded while INACTIVE gives
                    // null.
                    event == PlayerEvent.PlaybackEvent.BufferingStarted -> TransitionInfo(
                        sideEffect = {
                            logger.trace { "started buffering" }
                        },
                        target = BufferingState.ACTIVE
                    )

                    else -> null
                }
            }

            // ACTIVE stays until BufferingEnded arrives; any other event gives null.
            BufferingState.ACTIVE -> {
                when {
                    event == PlayerEvent.PlaybackEvent.BufferingEnded -> TransitionInfo(
                        sideEffect = {
                            logger.trace { "stopped buffering" }
                        },
                        target = BufferingState.INACTIVE
                    )

                    else -> null

                }
            }
        }
    }

/**
 * Same two-state shape as the buffering handler, but switched by SeekStarted and SeekEnded.
 */
private val seekingHandler:
        (PlayerStateMachineContext, SeekingState, PlayerEvent.PlaybackEvent) -> TransitionInfo<SeekingState>? =
    { context, state, event ->

        val logger = context.logger
        logger.trace { "Seek transition handler" }
        logger.trace { "State: $state" }
        logger.trace { "Event: $event" }
        when (state) {

            // Only SeekStarted leaves INACTIVE; a SeekEnded here gives null.
            SeekingState.INACTIVE -> {
                when {
                    event == PlayerEvent.PlaybackEvent.SeekStarted -> TransitionInfo(
                        sideEffect = {
                            logger.trace { "started seeking" }
                        },
                        target = SeekingState.ACTIVE
                    )

                    else -> null
                }
            }

            // Repeated SeekStarted events while ACTIVE give null, so only SeekEnded returns the
            // machine to INACTIVE.
            SeekingState.ACTIVE -> {
                when {
                    event == PlayerEvent.PlaybackEvent.SeekEnded -> TransitionInfo(
                        sideEffect = {
                            logger.trace { "stopped seeking" }
                        },
                        target = SeekingState.INACTIVE
                    )

                    else -> null

                }
            }
        }
    }

/**
 * Returns a machine whose regions are the PlayerState values, each owning one sub-machine. The
 * playback sub-machine is declared with PlayerEvent::class, while buffering and seeking use
 * PlayerEvent.PlaybackEvent::class, matching the event parameter of their handlers.
 */
internal fun createPlayerStateMachine(context: PlayerStateMachineContext):
        StateMachine<PlayerStateMachineContext, PlayerState, PlayerEvent> {
    return StateMachine.create(context, PlayerState::class, PlayerEvent::class,
        PlayerState.values()) {
        subMachine(PlaybackState.values(), PlaybackState::class, PlayerEvent::class, PlayerState.PLAYBACK) {
            // Playback starts in IDLE, so the first useful events are Load, Play or Seek.
            initial(PlaybackState.IDLE)
            transitionHandler(playbackHandler)
        }
        subMachine(BufferingState.values(), BufferingState::class, PlayerEvent.PlaybackEvent::class, PlayerState.BUFFERING) {
            // Buffering starts INACTIVE and is switched only by adapter buffering events.
            initial(BufferingState.INACTIVE)
            transitionHandler(bufferingHandler)
        }
        subMachine(SeekingState.values(), SeekingState::class, PlayerEvent.PlaybackEvent::class, PlayerState.SEEKING) {
            // Seeking starts INACTIVE and is switched only by SeekStarted and SeekEnded.
            initial(SeekingState.INACTIVE)
            transitionHandler(seekingHandler)
        }
    }
}
