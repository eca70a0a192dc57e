package com.ixletor.vstb7.player.internal

/**
 * Keys of the player state machine's three sub-machines.
 */
internal enum class PlayerState {
    PLAYBACK, BUFFERING, SEEKING
}
