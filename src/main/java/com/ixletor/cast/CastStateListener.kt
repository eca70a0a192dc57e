/*
 * Forwards Cast session, device registration and playback authorisation events from the
 * CastManager to React Native JavaScript, each as a named device event. Success callbacks send an
 * empty map. Error callbacks put the Error's message under a key specific to the event, and a
 * session end also puts its code. Like CastPlayerListener, it holds the React context weakly and
 * drops events once that context is gone. QPNxgCastAuthorizerModule registers one instance with
 * the CastManager that it creates in initWithConfig.
 */
package com.ixletor.cast

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.cast.CastManagerStateListener
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.logging.Logger
import java.lang.ref.WeakReference

/**
 * Listens for Cast state events from CastManager and emits to JS via RN EventEmitter
 */
class CastStateListener(reactContext: ReactContext) : CastManagerStateListener {

    /**
     * Weak so that the CastManager holding this listener does not keep the React context alive;
     * events after the context is collected are dropped.
     */
    private val weakContext: WeakReference<ReactContext> = WeakReference(reactContext)
    /**
     * Logger tagged with the module name and prefixed with call-site info, shared with the
     * module's own logger settings.
     */
    private val logger = FoundationFactory.defaultPlatformFactory().loggerWith {
        tag(MODULE_NAME)
        maxVerboseLevel(Logger.Level.WARN)
        prefixCallSiteInfo(true)
    }

    private val reactContext: ReactContext? get() = weakContext.get()

    /**
     * Called when cast devices become available
     */
    override fun onCastDeviceAvailable() {
        logger.debug { "onCastDeviceAvailable" }
        // This event name starts with an upper-case letter, unlike every other event here, so JS
        // must subscribe to exactly CastDeviceAvailable.
        sendEvent(reactContext, "CastDeviceAvailable", Arguments.createMap())
    }

    override fun onSessionStarted(castDeviceID: String) {
        logger.debug { "onSessionStarted" }
        val map = Arguments.createMap().apply {
            // Sent under the same key that authorizeUserData reads from its request, so JS can
            // pass this value back unchanged when it authorizes the device.
            putString(CAST_DEVICE_ID, castDeviceID)
        }
        sendEvent(reactContext, "castSessionStarted", map)
    }

    override fun onSessionStartError(error: Error) {
        logger.debug { "onSessionStartFailed (error: $error" }
        val map = Arguments.createMap().apply {
            // errorMessage is passed as it is; the JS side reads it from castSessionError inside
            // the castSessionStartFailed event.
            putString("castSessionError", error.errorMessage)
        }
        sendEvent(reactContext, "castSessionStartFailed", map)
    }

    override fun onSessionEnded(error: Error) {
        logger.debug { "onSessionEnded (error: $error" }
        val map = Arguments.createMap().apply {
            putString("castSessionEndedError", error.errorMessage)
            // The numeric code goes out as a string; for example, a code of 3 arrives in JS as
            // "3". onSessionEnded always gets a non-null Error, so both keys are put on every
            // session end.
            putString("castSessionEndedErrorCode", error.errorCode.toString())
        }
        sendEvent(reactContext, "castSessionEnded", map)
    }

    override fun onDeviceRegistrationError(error: Error) {
        logger.debug { "onUserDataRegistrationError (error: $error" }
        val map = Arguments.createMap().apply {
            // Only the message is forwarded for a registration failure; the code is not sent.
            putString("castSessionDeviceRegErrMsg", error.errorMessage)
        }
        sendEvent(reactContext, "castSessionDeviceRegErr", map)
    }

    override fun onDeviceRegistered() {
        logger.debug { "onDeviceRegistered" }
        sendEvent(reactContext, "castSessionDeviceRegSuccess", Arguments.createMap())
    }

    override fun onPlaybackAuthorisationError(error: Error) {
        logger.debug { "onPlaybackAuthorisationError (error: $error" }
        val map = Arguments.createMap().apply {
            // JS can tell an authorisation failure from a success by the event name alone, and
            // only the failure carries a message.
            putString("castSessionPlaybackAuthErrorMsg", error.errorMessage)
        }
        sendEvent(reactContext, "castSessionPlaybackAuthError", map)
    }

    override fun onPlaybackAuthorised() {
        logger.debug { "onPlaybackAuthorised success" }
        sendEvent(reactContext, "castSessionPlaybackAuth", Arguments.createMap())
    }

    /**
     * The caller passes the context it read once, so the null check and the emit use the same
     * reference even if the weak reference is cleared in between.
     */
    private fun sendEvent(reactContext: ReactContext?, eventName: String, params: WritableMap) {
        if (reactContext == null) { return }
        logger.debug { "sendEvent: >>$eventName<<" }
        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
    }
}
