package com.ixletor.vstb7.cast

import com.ixletor.vstb7.error.Error

/**
 * Interface listener for CastManager Events
 */
interface CastManagerStateListener {

    /**
     * A CastDevice is available on the Network
     */
    fun onCastDeviceAvailable()

    /**
     * Playback authorisation is successful
     */
    fun onPlaybackAuthorised()

    /**
     * An Error is received during playback authorisation
     * @param error is the playbackError [Error] received
     */
    fun onPlaybackAuthorisationError(error: Error)

    /**
     * A CastSessionError occurred
     * @param error is the [Error] received during the start session
     */
    fun onSessionStartError(error: Error)

    /**
     * A CastDevice is Registered
     */
    fun onDeviceRegistered()

    /**
     * An error occurred during the Registration of the CastDevice
     * @param error is the [Error] received during the registration
     */
    fun onDeviceRegistrationError(error: Error)

    /**
     * The Session is started
     * @param castDeviceID is the ID of the CastDevice connected to
     */
    fun onSessionStarted(castDeviceID: String)

    /**
     * The session has ended
     * @param error is the [Error] if any received attached to the end of session
     */
    fun onSessionEnded(error: Error)
}
