package com.ixletor.vstb7.player.event

/**
 * Indicates the action that was requested from the player.
 */
enum class Action (val actionString: String) {
    /**
     * Indicates there is no action from the player.
     */
    NONE       ("none"),

    /**
     * Indicates that the player has begun the process of starting the requested playback.
     */
    START_PLAYBACK ("startPlayback"),

    /**
     * Indicates that the player has stopped playback a video stream.
     */
    STOP_PLAYBACK  ("stopPlayback")
}
