package com.ixletor.vstb7.player.error

/**
 * A collection of player related error codes.
 */
object PlayerErrorCodes {
    /**
     * Each code ORs a small offset onto this base, 0x200 (512). The offsets stay below 0x200, so
     * OR gives the same result as addition: for example, 0x200 or 0x3 = 515. The codes run from
     * 0x1 to 0xD, which is 513 to 525. A new offset must also stay below 0x200, or its bits would
     * merge with the base and break that sequence. Constants are listed out of numeric order, so
     * check every existing offset before picking a new one. Any new constant must also be added to
     * PlayerErrorOrdinal, or Int values annotated with it will be flagged when they use that code.
     */
    private const val PLAYER_ERROR_BASE: Int = 0x200

    /**
     * The 515'th error in the Player sequence.
     *
     * Indicates an error when preparing a Player to provision DRM.
     */
    const val DRM_PROVISIONING_FAILURE: Int = PLAYER_ERROR_BASE or 0x3

    /**
     * The 516'th error in the Player sequence.
     *
     * Indicates an error when preparing a Player to provision DRM, and the provisioning took
     * too long.
     */
    const val DRM_PROVISIONING_TIMEOUT: Int = PLAYER_ERROR_BASE or 0x04

    /**
     * The 517'th error in the Player sequence.
     *
     * Indicates an error when preparing a Player to provision DRM.
     */
    const val DRM_LICENSE_FAILURE: Int = PLAYER_ERROR_BASE or 0x5

    /**
     * The 518'th error in the Player sequence.
     *
     * Indicates an error when preparing a Player to provision DRM, and the provisioning took
     * too long.
     */
    const val DRM_LICENSE_TIMEOUT: Int = PLAYER_ERROR_BASE or 0x06

    /**
     * The 519'th error in the Player sequence.
     *
     * Indicates the user has been playing for too long a duration, and their DRM license has
     * timed out.
     */
    const val DRM_LICENSE_EXPIRED: Int = PLAYER_ERROR_BASE or 0x07

    /**
     * The 520'th error in the Player sequence.
     *
     * Indicates a fatal playback error.
     */
    const val MEDIA_PLAYBACK_FAILURE: Int = PLAYER_ERROR_BASE or 0x08

    /**
     * The 525'th error in the Player sequence.
     *
     * Indicates a fatal playback error.
     */
    const val INVALID_LIVE_MEDIA_SEGMENT: Int = PLAYER_ERROR_BASE or 0x0D

    /**
     * The 521'st error in the Player sequence.
     *
     * Indicates a fatal timeout during playback.
     */
    const val MEDIA_PLAYBACK_STALE: Int = PLAYER_ERROR_BASE or 0x09

    /**
     * The 522'nd error in the Player sequence.
     *
     * Indicates an out-of-memory error.
     * The app should handle this as the permanent failure, forcing the player to be rebuilt.
     */
    const val OUT_OF_MEMORY_ERROR: Int = PLAYER_ERROR_BASE or 0x0A

    /**
     * The 523'rd error in the Player sequence.
     *
     * Indicates a unrecoverable failure with the device's playback hardware or software.
     */
    const val DEVICE_FAILURE: Int = PLAYER_ERROR_BASE or 0x0B

    /**
     * The 524'th error in the Player sequence.
     *
     * This error is called when {@link Player.release} is called and
     * there are still pending error listeners resolving.
     */
    const val EXTERNAL_ABORT: Int = PLAYER_ERROR_BASE or 0x0C

    /**
     * The 513'th error in the Player sequence.
     *
     * This error is generated when a source is not valid either due to it being malformed, not
     * a valid manifest or media file, or a conjunction of the source not being reachable and no
     * cached file available. This cancels playback of that source, releases the player, and
     * forces the user to re-encounter the app's interface in order to try playback again.
     *
     * For handling this in the app, ensure the user browses to this point again
     * instead of being able to reattempt playback of the source that encountered this error
     * immediately.
     */
    const val MEDIA_SOURCE_FAILURE: Int = PLAYER_ERROR_BASE or 0x1

    /**
     * The 514'th error in the Player sequence.
     *
     * This error is generated when the source loading times out. This cancels playback of that
     * source, releases the player, and forces the user to re-encounter the app's interface in
     * order to try playback again.
     *
     * For handling this in the app, ensure the user browses to this point again
     * instead of being able to reattempt playback of the source that encountered this error
     * immediately.
     */
    const val MEDIA_SOURCE_TIMEOUT: Int = PLAYER_ERROR_BASE or 0x2
}
