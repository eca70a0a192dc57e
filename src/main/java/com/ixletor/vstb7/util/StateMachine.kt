package com.ixletor.vstb7.util

import kotlin.reflect.KClass

/**
 * What a transition handler decides: the side effect to run, then the state to move to.
 */
class TransitionInfo<S>(val sideEffect: () -> Unit = {}, val target: S)

/**
 * A state of a [StateMachine]: one sub-state per key in [valueMap]. A sub-state holds its active
 * values, and activeValues()[0] is the current state of that key's sub-machine.
 */
data class State<K>(val valueMap: Map<K, State<*>> = emptyMap(), private val values: List<Any> = emptyList()) {
    fun activeValues(): List<Any> = values

    companion object {
        /**
         * Holds no sub-state: a transition from it starts every sub-machine at its initial state.
         */
        @JvmField
        val STATE_EMPTY: State<Nothing> = State()
    }
}

/**
 * A machine made of sub-machines, one per key of [K], each with its own states, event type and
 * transition handler. It keeps no state itself: callers pass the current [State] in and keep the
 * one returned.
 */
class StateMachine<C, K : Enum<K>, E : Any> private constructor(
    private val context: C,
    private val subMachines: Map<K, SubMachine<C, *, *>>
) {
    /**
     * Each sub-machine whose event class matches [event] asks its handler, in key order. A null
     * answer keeps the sub-state; otherwise the side effect runs, then the target becomes the
     * sub-state (a target equal to the current state still runs the side effect).
     */
    fun transition(state: State<*>, event: Any): State<*> =
        State(subMachines.mapValues { (key, subMachine) ->
            State<Nothing>(values = listOf(subMachine.transition(context, state.valueMap[key]?.activeValues()?.get(0), event)))
        })

    class SubMachine<C, S : Any, Ev : Any> internal constructor(
        values: Array<S>,
        private val stateClass: KClass<S>,
        private val eventClass: KClass<Ev>
    ) {
        private var initial: S = values.first()
        private var handler: (C, S, Ev) -> TransitionInfo<S>? = { _, _, _ -> null }

        fun initial(state: S) {
            initial = state
        }

        fun transitionHandler(handler: (C, S, Ev) -> TransitionInfo<S>?) {
            this.handler = handler
        }

        /**
         * A missing current state (as in [State.STATE_EMPTY]) is the initial state.
         */
        internal fun transition(context: C, current: Any?, event: Any): S {
            val state = stateClass.javaObjectType.cast(current) ?: initial
            if (!eventClass.isInstance(event)) return state
            return handler(context, state, eventClass.javaObjectType.cast(event))?.run {
                sideEffect()
                target
            } ?: state
        }
    }

    class Builder<C, K : Enum<K>> internal constructor() {
        internal val subMachines = mutableMapOf<K, SubMachine<C, *, *>>()

        fun <S : Any, Ev : Any> subMachine(
            values: Array<S>, stateClass: KClass<S>, eventClass: KClass<Ev>, key: K,
            block: SubMachine<C, S, Ev>.() -> Unit
        ) {
            subMachines[key] = SubMachine<C, S, Ev>(values, stateClass, eventClass).apply(block)
        }
    }

    companion object {
        /**
         * [keys] gives the order in which sub-machines handle an event; keys without a sub-machine
         * are left out.
         */
        fun <C, K : Enum<K>, E : Any> create(
            context: C, keyClass: KClass<K>, eventClass: KClass<E>, keys: Array<K>,
            block: Builder<C, K>.() -> Unit
        ): StateMachine<C, K, E> {
            val builder = Builder<C, K>().apply(block)
            return StateMachine(context, keys.filter { it in builder.subMachines }.associateWith { builder.subMachines.getValue(it) })
        }
    }
}
