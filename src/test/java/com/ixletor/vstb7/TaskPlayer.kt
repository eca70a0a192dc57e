package com.ixletor.vstb7

import com.ixletor.JsHost
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.ComposablePlayer
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.model.PlaybackState
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowSystemClock

/** An implementation of [type] whose calls [answer] takes by method name and arguments (suspend functions return at once). */
@Suppress("UNCHECKED_CAST")
fun <T> fake(type: Class<T>, answer: (String, List<Any?>) -> Any? = { _, _ -> null }): T =
    Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args -> answer(method.name, args?.toList().orEmpty()) } as T

/** A player for the task rules: the test sets state and position and runs the steps the tasks added; fakes note [calls]. */
@Suppress("UNCHECKED_CAST")
class TaskPlayer {
    @Volatile var state = PlaybackState.IDLE
    @Volatile var position = 0L
    private val preLoad = mutableListOf<suspend Player.() -> Unit>()
    private val stateSteps = mutableListOf<suspend Player.() -> Unit>()
    val calls = CopyOnWriteArrayList<String>()
    val aborts = CopyOnWriteArrayList<Error>()
    val sent = CopyOnWriteArrayList<List<Any?>>()
    val player = fake(ComposablePlayer::class.java) { name, args ->
        when (name) {
            "getPlaybackState" -> state
            "getCurrentTimeInWindowMs" -> position
            "getCurrentWindowDurationMs" -> 10_000L
            "isLive" -> false
            "addPreLoadStep" -> preLoad.add(args[0] as suspend Player.() -> Unit)
            "addStateChangeStep" -> stateSteps.add(args[0] as suspend Player.() -> Unit)
            "abort" -> aborts.add(args[0] as Error)
            "send" -> sent.add(args)
            "hashCode" -> 0
            else -> null
        }
    }

    fun load() = runBlocking { preLoad.forEach { it(player) } }

    fun enter(state: PlaybackState, position: Long = this.position) {
        this.state = state
        this.position = position
        runBlocking { stateSteps.forEach { it(player) } }
    }

    /** One second passes (timers fire); waits for [count] calls, and a moment more. */
    fun tick(count: Int) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        JsHost.waitFor { calls.size >= count }
        Thread.sleep(200)
    }
}
