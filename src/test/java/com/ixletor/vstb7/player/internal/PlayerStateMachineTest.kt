/*
 * Feeds player events through the playback state machine and checks both the resulting
 * PlaybackState and the sequence of PlayerAdapter calls it made. The adapter is a dynamic proxy
 * that records each method name with its arguments, and a listener collects the errors it is
 * given. state carries the machine's value from one transition to the next, starting from the
 * empty state. The cases cover loading, playing from a stored start, pause and resume, stop, and
 * error.
 */
package com.ixletor.vstb7.player.internal

import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.error.ErrorImpl
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.PlayerAdapter
import com.ixletor.vstb7.player.model.PlaybackProperties
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.PlaybackState.IDLE
import com.ixletor.vstb7.player.model.PlaybackState.LOADED
import com.ixletor.vstb7.player.model.PlaybackState.LOADING
import com.ixletor.vstb7.player.model.PlaybackState.PAUSED
import com.ixletor.vstb7.player.model.PlaybackState.STARTED
import com.ixletor.vstb7.player.model.PlaybackState.STOPPING
import com.ixletor.vstb7.util.State
import java.lang.ref.WeakReference
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The playback state machine: each event's target state and what it asks of the adapter. */
@RunWith(RobolectricTestRunner::class)
class PlayerStateMachineTest {
    private val calls = mutableListOf<String>()
    /**
     * Records entries such as "seek(4000)" or "play" for each adapter call, and returns null.
     */
    private val adapter = Proxy.newProxyInstance(PlayerAdapter::class.java.classLoader, arrayOf(PlayerAdapter::class.java)) { _, method, args ->
        calls += method.name + (args?.joinToString(prefix = "(", postfix = ")") ?: "")
        null
    } as PlayerAdapter
    private val errors = mutableListOf<Error>()
    private val listener = object : Player.Listener {
        override fun onError(error: Error) { errors += error }
    }
    /**
     * The listener list holds weak references; the listener field keeps the object reachable for
     * the whole test.
     */
    private val context = PlayerStateMachineContext(adapter, mutableListOf(WeakReference(listener)), CoreLogger.logger, PlaybackProperties())
    private val machine = createPlayerStateMachine(context)
    /**
     * Running the empty event on STATE_EMPTY gives the machine's starting state.
     */
    private var state = machine.transition(State.STATE_EMPTY, "")

    private fun send(vararg events: PlayerEvent): PlaybackState {
        // Applies the events in order, each to the previous result, and reports the first active
        // value of the PLAYBACK region.
        events.forEach { state = machine.transition(state, it) }
        return state.valueMap[PlayerState.PLAYBACK]!!.activeValues()[0] as PlaybackState
    }

    @Test
    fun loadThenReadyGivesLoadedWithoutPlaying() {
        assertEquals(LOADING, send(PlayerEvent.UserEvent.Load))
        assertEquals(LOADED, send(PlayerEvent.PlaybackEvent.Ready))
        // Ready alone does not start playback: load was the only thing asked of the adapter.
        assertEquals(listOf("load"), calls)
    }

    @Test
    fun playWhileIdleLoadsAndPlaysOnceReadyFromTheStoredStart() {
        // A seek while idle only stores the start time and makes no adapter call.
        assertEquals(IDLE, send(PlayerEvent.UserEvent.Seek(4000)))
        assertEquals(4000L, context.playbackProperties.initialStartTimeMs)
        assertEquals(LOADING, send(PlayerEvent.UserEvent.Play))
        assertEquals(LOADED, send(PlayerEvent.PlaybackEvent.Ready))
        assertEquals(STARTED, send(PlayerEvent.PlaybackEvent.RenderStarted))
        // Play from IDLE loads first, and the stored 4000 ms is sought before play.
        assertEquals(listOf("load", "seek(4000)", "play"), calls)
    }

    @Test
    fun pauseAndResume() {
        send(PlayerEvent.UserEvent.Load, PlayerEvent.PlaybackEvent.Ready, PlayerEvent.PlaybackEvent.RenderStarted)
        assertEquals(PAUSED, send(PlayerEvent.UserEvent.Pause))
        assertEquals(STARTED, send(PlayerEvent.UserEvent.Play))
        // Pause and play each reach the adapter once, and no reload happens.
        assertEquals(listOf("load", "pause", "play"), calls)
    }

    @Test
    fun stopGoesThroughStoppingToIdleAndDisposes() {
        send(PlayerEvent.UserEvent.Load, PlayerEvent.PlaybackEvent.Ready, PlayerEvent.PlaybackEvent.RenderStarted)
        assertEquals(STOPPING, send(PlayerEvent.UserEvent.Stop))
        assertEquals(IDLE, send(PlayerEvent.PlaybackEvent.Stopped))
        // Stop asks the adapter to stop, and the Stopped event then disposes it.
        assertEquals(listOf("load", "stop", "dispose"), calls)
    }

    @Test
    fun errorGoesToIdleDisposesAndTellsListeners() {
        val error = ErrorImpl(0x00410023)
        send(PlayerEvent.UserEvent.Load, PlayerEvent.PlaybackEvent.Ready, PlayerEvent.PlaybackEvent.RenderStarted)
        assertEquals(IDLE, send(PlayerEvent.PlaybackEvent.PlaybackError(error)))
        // An error skips stop and only disposes, and the listener receives the same error object.
        assertEquals(listOf("load", "dispose"), calls)
        assertEquals(listOf(error), errors)
    }
}
