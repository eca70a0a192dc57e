/*
 * Process-wide singleton that relays the app's ON_START and ON_STOP process lifecycle events to
 * every registered AppLifecycleEventCallback, logging each event before notifying. It adds itself
 * to the ProcessLifecycleOwner lifecycle from a coroutine launched on first access, and callbacks
 * can be added or removed at any time through the register and unregister methods.
 */
package com.ixletor.vstb7.util

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.ixletor.vstb7.internal.FoundationInternals
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

object AppProcessLifecycleObserver : LifecycleObserver {
    /**
     * A linked set keeps callbacks in registration order and holds a callback registered twice
     * only once, so it is notified once per event.
     */
    private val appLifeCycleEventCallbacks = mutableSetOf<AppLifecycleEventCallback>()

    init {
        // Observer registration has to happen on the main thread
        MainScope().launch {
            // When an observer is added, the lifecycle replays events up to its current state, so
            // if the app is already started, onFirstActivityStarted runs right away.
            ProcessLifecycleOwner.get().lifecycle.addObserver(this@AppProcessLifecycleObserver)
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private fun onLastActivityStopped() {
        FoundationInternals.logger.info { "onAppBackground" }
        appLifeCycleEventCallbacks.forEach {
            it.onAppBackground()
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private fun onFirstActivityStarted() {
        FoundationInternals.logger.info { "onAppForeground" }
        appLifeCycleEventCallbacks.forEach {
            it.onAppForeground()
        }
    }

    fun registerAppLifecycleEventCallback(callback: AppLifecycleEventCallback) {
        appLifeCycleEventCallbacks.add(callback)
    }

    fun unregisterAppLifecycleEventCallback(callback: AppLifecycleEventCallback) {
        appLifeCycleEventCallbacks.remove(callback)
    }

}
