package com.ixletor.vstb7.util

// Used to notify subscribers of App Foreground/Background event
interface AppLifecycleEventCallback {
    /**
     * Invoked by AppProcessLifecycleObserver on process-wide ON_START and ON_STOP.
     */
    fun onAppForeground()
    fun onAppBackground()
}
