package com.ixletor.vstb7.player.model

/***
 * Enum holding information about a player instance
 */
enum class PlayerContext {
    MAIN,
    /**
     * Distinguishes the ad player instance from the MAIN one.
     */
    AD
}
