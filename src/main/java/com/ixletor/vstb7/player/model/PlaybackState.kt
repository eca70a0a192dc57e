package com.ixletor.vstb7.player.model

/**
 * Playback state of a player; the names go to JS as they are.
 */
enum class PlaybackState {
    IDLE, LOADING, LOADED, STARTED, PAUSED, STOPPING
}
