/*
 * Translates between Cast SDK values and the player's own types. Two functions map a MediaStatus
 * player-state code to a BufferingState or a PlaybackState, one extension picks a MediaInfo stream
 * type for a ConsumptionType, and one clamps a playback rate to the Cast limits. None of them keep
 * state.
 */
package com.ixletor.vstb7.cast

import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadOptions
import com.google.android.gms.cast.MediaStatus
import com.ixletor.vstb7.platform.model.ConsumptionType
import com.ixletor.vstb7.player.model.BufferingState
import com.ixletor.vstb7.player.model.PlaybackState

/**
 * Only PLAYER_STATE_BUFFERING yields ACTIVE; LOADING, PAUSED and any unlisted code fall to else
 * and give INACTIVE.
 */
internal fun mapMediaStatusPlayerStateToBufferingState(mediaStatus: Int): BufferingState {
    return when (mediaStatus) {
        MediaStatus.PLAYER_STATE_UNKNOWN -> BufferingState.INACTIVE
        MediaStatus.PLAYER_STATE_IDLE -> BufferingState.INACTIVE
        MediaStatus.PLAYER_STATE_BUFFERING -> BufferingState.ACTIVE
        MediaStatus.PLAYER_STATE_PLAYING -> BufferingState.INACTIVE
        else -> BufferingState.INACTIVE
    }
}

/**
 * Buffering is reported as STARTED, so this function reports playback as started while the
 * buffering mapper above reports ACTIVE; unlisted codes map to IDLE.
 */
internal fun mapMediaStatusPlayerStateToPlaybackState(mediaStatus: Int): PlaybackState {
    return when (mediaStatus) {
        MediaStatus.PLAYER_STATE_UNKNOWN -> PlaybackState.IDLE
        MediaStatus.PLAYER_STATE_IDLE -> PlaybackState.IDLE
        MediaStatus.PLAYER_STATE_BUFFERING -> PlaybackState.STARTED
        MediaStatus.PLAYER_STATE_LOADING -> PlaybackState.LOADING
        MediaStatus.PLAYER_STATE_PLAYING -> PlaybackState.STARTED
        MediaStatus.PLAYER_STATE_PAUSED -> PlaybackState.PAUSED
        else -> PlaybackState.IDLE
    }
}

/**
 * Convert a [ConsumptionType] to a [MediaInfo] stream Type
 * @return A [MediaInfo.Builder.setStreamType] value
 */
internal fun ConsumptionType.toCastMediaInfoStreamType(): Int {
    // The when has no else branch, so adding a ConsumptionType constant stops this from compiling
    // until the new constant is mapped.
    return when (this) {
        ConsumptionType.VOD -> MediaInfo.STREAM_TYPE_BUFFERED
        ConsumptionType.LIVE -> MediaInfo.STREAM_TYPE_LIVE
    }
}

/**
 * Return the closest valid chromecast playback rate given the entered rate
 * A valid chromecast rate lies between 0.5 and 2.0
 * @return [Double] chromecast playback rate
 */
internal fun computeRemoteMediaClientPlaybackRate(rateFactor: Float): Double {
    // Float.MIN_VALUE is the smallest positive float, so the first range is (0, 0.5] and the
    // second is [2.0, MAX]. For example, 0.25 gives PLAYBACK_RATE_MIN, 3.0 gives PLAYBACK_RATE_MAX
    // and 1.25 gives 1.25, while 0 or a negative rate falls to else and is returned unchanged.
    return when {
        (Float.MIN_VALUE <= rateFactor) && (rateFactor <= 0.5F) -> MediaLoadOptions.PLAYBACK_RATE_MIN
        (2.0F <= rateFactor) && (rateFactor <= Float.MAX_VALUE) -> MediaLoadOptions.PLAYBACK_RATE_MAX
        else -> rateFactor.toDouble()
    }
}
