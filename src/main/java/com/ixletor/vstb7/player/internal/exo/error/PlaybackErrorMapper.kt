/*
 * Translates an ExoPlayer PlaybackException into an Error. It picks a player error code from the
 * exception's code and wraps that code with a readable message and the exception itself. The
 * extension function and mapToError give the same result. The when expression takes the first
 * branch that matches.
 */
package com.ixletor.vstb7.player.internal.exo.error

import com.google.android.exoplayer2.PlaybackException
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.error.PlayerErrorCodes
import com.ixletor.vstb7.player.playbackError

/**
 *
 * Maps exo player error to Quickplay error.
 *
 */
public fun PlaybackException.toPlaybackError(): Error = mapToError(this)

/**
 * Every exception maps to some error: unmatched codes fall back to MEDIA_PLAYBACK_FAILURE, and
 * the exception itself is passed along.
 */
fun mapToError(exception: PlaybackException): Error =
    with(exception) {
        // Every branch gets this same message, built from the numeric code and ExoPlayer's
        // symbolic name for it.
        val message = "Error Code: $errorCode CodeName: ${errorCodeName}"

        // Single codes are tested first. The range branch then catches every code from malformed
        // container through unsupported manifest, inclusive, and reports them all as a media
        // source failure.
        when (errorCode) {
            PlaybackException.ERROR_CODE_DRM_PROVISIONING_FAILED -> playbackError(
                PlayerErrorCodes.DRM_PROVISIONING_FAILURE,
                message,
                this
            )
            PlaybackException.ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED -> playbackError(
                517,
                message,
                this
            )
            PlaybackException.ERROR_CODE_DRM_LICENSE_EXPIRED -> playbackError(
                519,
                message,
                this
            )
            PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW -> playbackError(
                PlayerErrorCodes.INVALID_LIVE_MEDIA_SEGMENT,
                message,
                this
            )
            // container and manifest parsing errors
            in PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED..PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED
            -> playbackError(PlayerErrorCodes.MEDIA_SOURCE_FAILURE, message, this)
            else -> playbackError(PlayerErrorCodes.MEDIA_PLAYBACK_FAILURE, message, this)
        }
    }
