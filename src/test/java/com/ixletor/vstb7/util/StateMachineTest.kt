/*
 * Checks StateMachine with two sub-machines under one context, a log that side effects append to.
 * MAIN handles String events and starts from an explicit initial state; FLAG handles Int events
 * and has no initial state. Each test goes from STATE_EMPTY and checks which sub-machine moved,
 * what state it reached and which side effects were logged.
 */
package com.ixletor.vstb7.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test

class StateMachineTest {
    enum class Key { MAIN, FLAG }
    enum class Main { IDLE, RUNNING }
    enum class Flag { OFF, ON }

    /**
     * JUnit makes a new instance for each test, so every test starts with an empty log and a new
     * machine.
     */
    private val log = mutableListOf<String>()

    /**
     * The event type is Any so both String and Int events are accepted; each is routed by its
     * class to the matching sub-machine.
     */
    private val machine = StateMachine.create(log, Key::class, Any::class, Key.values()) {
        subMachine(Main.values(), Main::class, String::class, Key.MAIN) {
            initial(Main.IDLE)
            transitionHandler { ctx, state, event ->
                when {
                    state == Main.IDLE && event == "start" -> TransitionInfo({ ctx += "started" }, Main.RUNNING)
                    // "poke" is handled in either state and targets the current state.
                    event == "poke" -> TransitionInfo({ ctx += "poked in $state" }, state)
                    else -> null
                }
            }
        }
        subMachine(Flag.values(), Flag::class, Int::class, Key.FLAG) {
            // Every Int event is handled: a positive one gives ON, zero or a negative one gives
            // OFF.
            transitionHandler { ctx, _, event -> TransitionInfo({ ctx += "flag $event" }, if (event > 0) Flag.ON else Flag.OFF) }
        }
    }

    /**
     * The first active value of a sub-machine; the !! throws if the state has no entry for that
     * key.
     */
    private fun State<*>.sub(key: Key) = valueMap[key]!!.activeValues()[0]

    @Test
    fun startsAtInitialStatesWithoutSideEffects() {
        // The "" event matches no MAIN rule, yet the result still holds both initial states and
        // the log stays empty.
        val state = machine.transition(State.STATE_EMPTY, "")
        assertEquals(Main.IDLE, state.sub(Key.MAIN))
        assertEquals(Flag.OFF, state.sub(Key.FLAG)) // no initial(): first value
        assertEquals(emptyList<String>(), log)
    }

    @Test
    fun onlySubMachinesOfTheEventsClassTransitionAndSideEffectsRun() {
        val idle = machine.transition(State.STATE_EMPTY, "")
        val running = machine.transition(idle, "start")
        assertEquals(Main.RUNNING, running.sub(Key.MAIN))
        assertEquals(Flag.OFF, running.sub(Key.FLAG))
        assertEquals(listOf("started"), log)

        // Not handled (null): state kept, nothing runs.
        assertEquals(running, machine.transition(running, "start"))
        // Target equal to the current state: side effect still runs, state compares equal.
        val poked = machine.transition(running, "poke")
        assertEquals(running, poked)
        // Equal content but a new State object, showing that a handled event builds a new state
        // even when nothing changes.
        assertNotSame(running, poked)
        assertEquals(listOf("started", "poked in RUNNING"), log)

        // An Int event reaches only FLAG: 1 > 0 gives ON while MAIN stays RUNNING.
        val flagged = machine.transition(running, 1)
        assertEquals(Main.RUNNING, flagged.sub(Key.MAIN))
        assertEquals(Flag.ON, flagged.sub(Key.FLAG))
        assertEquals("flag 1", log.last())
    }
}
