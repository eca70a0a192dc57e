/*
 * Connects a sender app to a Cast receiver. At construction, a coroutine on the main dispatcher
 * fetches the shared CastContext and registers a cast-state listener and a session listener. When
 * a connected session starts, the session listener stores it, creates a CastPlayer and hooks a
 * CastPlayerChannel to the custom namespace. sendMessage and registerUserData serialise
 * CastMessage objects with Moshi and send them through that channel, and replies go either to the
 * weakly held CastManagerStateListener or to the CastPlayer. dispose undoes the registrations and
 * ends the session, again on the main dispatcher.
 */
package com.ixletor.vstb7.cast

import android.content.Context
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.CastState
import com.google.android.gms.cast.framework.CastStateListener
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.SessionManagerListener
import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.cast.internal.CastPlayerChannel
import com.ixletor.vstb7.cast.model.CastMessage
import com.ixletor.vstb7.cast.model.MessageName
import com.ixletor.vstb7.cast.model.MessageOrigin
import com.ixletor.vstb7.cast.model.MessageType
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.platform.PlatformClient
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Log tag used when building defaultCastLogger.
 */
const val CAST_TAG = "FL_CAST"
/**
 * Built once, on first use, and shared by every CastManager that keeps the default logger;
 * onSessionStarted also passes it to each CastPlayer, whatever logger this manager was given.
 */
internal val defaultCastLogger by lazy {

    FoundationFactory.defaultPlatformFactory().loggerWith {
        tag(CAST_TAG)
        prefixCallSiteInfo(true)
        maxVerboseLevel(Logger.Level.WARN)
    }
}

/**
 * The [CastManager] class is responsible for managing the communication
 * between the sender application and a Cast receiver.
 * It handles session management and the message exchange with the receiver.
 *
 * @param appContext The [Context] of the sender application.
 */
public class CastManager(
  private val appContext: Context,
  private val logger: Logger = defaultCastLogger
) {
    /**
     * Stays null until the init coroutine has run on the main thread; castOptions dereferences it
     * with !!.
     */
    var castContext: CastContext? = null
    /**
     * Set when a connected session starts, and cleared in onSessionEnded only when that session
     * reports it is disconnected.
     */
    var castPlayer: CastPlayer? = null
    private var sessionManager: SessionManager? = null
    /**
     * The session that sendMessageInner uses; while it is null, outgoing messages are dropped
     * without any callback.
     */
    private var currentCastSession: CastSession? = null
    /**
     * Held weakly, so the caller must keep its own strong reference or callbacks stop once the
     * listener is collected.
     */
    private var managerStateListener: WeakReference<CastManagerStateListener>? = null

    private val castStateListener: CastStateListener

    private val sessionManagerListener: SessionManagerListener<CastSession> = object: SessionManagerListener<CastSession> {
        override fun onSessionEnded(session: CastSession, errorCode: Int) {
            logger.debug { "Cast session ended with error: $errorCode" }

            // A session that has ended but is not yet disconnected keeps its stored session and
            // player.
            if(session.isDisconnected){
                currentCastSession = null
                castPlayer = null
            }

            // Detaches the receive callback registered for this namespace in onSessionStarted.
            session.removeMessageReceivedCallbacks("urn:x-cast:com.ixletor.platform.player.cast")

            // An Error is built from errorCode and forwarded on every end, whatever the code.
            val error = Error.create(errorCode,"Cast session ended with error")
            managerStateListener?.get()?.onSessionEnded(error)
        }

        override fun onSessionEnding(session: CastSession) {
            logger.debug { "Cast session is ending" }
        }

        override fun onSessionResumeFailed(session: CastSession, errorCode: Int) {
            logger.debug { "Cast session failed to resume (error: $errorCode)" }
        }

        override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) {
            logger.debug { "Cast session has been successfully resumed" }

            // Notifies the listener only; currentCastSession, castPlayer and the message callback
            // are left as they are on this path.
            managerStateListener?.get()?.let {
                // An empty string is passed when the session has no cast device.
                val deviceId = session.castDevice?.deviceId ?: ""
                it.onSessionStarted(deviceId)
            }
        }

        override fun onSessionResuming(session: CastSession, sessionId: String) {
            logger.debug { "Cast session is attempting to resume (session ID: $sessionId)" }
        }

        override fun onSessionStartFailed(session: CastSession, errorCode: Int) {
            logger.debug { "Cast session failed to start (error: $errorCode)" }

            val error = Error.create(errorCode,"Cast session failed to start")
            managerStateListener?.get()?.onSessionStartError(error)
        }

        override fun onSessionStarted(session: CastSession, sessionId: String) {
            logger.debug { "Cast session has been successfully started (session ID: $sessionId)" }

            // The listener hears of the start before the connected check below, so at that moment
            // currentCastSession may not yet point to this session.
            managerStateListener?.get()?.let {
                val deviceId = session.castDevice?.deviceId ?: ""
                it.onSessionStarted(deviceId)
            }

            // Only a connected session becomes current; the same messageChannel then receives
            // replies on the namespace that sendMessageInner sends on.
            if (session.isConnected) {
                currentCastSession = session
                castPlayer = CastPlayer(currentCastSession!!, defaultCastLogger)

                // Register callback
                session.setMessageReceivedCallbacks(
                    "urn:x-cast:com.ixletor.platform.player.cast", messageChannel)
            }
        }

        override fun onSessionStarting(session: CastSession) {
            logger.debug { "Cast session is attempting to start" }
        }

        override fun onSessionSuspended(session: CastSession, reason: Int) {
            logger.debug { "Cast session has been suspended (reason: $reason)" }
        }
    }

    /**
     * Read once and then cached; reading it before the init coroutine sets castContext throws a
     * NullPointerException.
     */
    val castOptions: CastOptions by lazy {
        castContext!!.castOptions
    }

    /**
     * SupervisorJob keeps one failing launched job from cancelling the others in this scope.
     */
    private val coroutineScope  = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * One channel both sends messages and is registered as the receive callback, so it can deliver
     * replies to the handler each send provides.
     */
    private val messageChannel = CastPlayerChannel()

    init {
        // castStateListener must be assigned before the launch below captures it; every state
        // other than NO_DEVICES_AVAILABLE, including repeated ones, calls onCastDeviceAvailable.
        castStateListener = CastStateListener { state -> if (state != CastState.NO_DEVICES_AVAILABLE) {
            managerStateListener?.get()?.onCastDeviceAvailable()
        } }

        // With Main.immediate, a constructor called on the main thread runs this block before
        // returning; from another thread, the fields are filled in later.
        coroutineScope.launch(/* UI context */ Dispatchers.Main.immediate){
            // Initialize Cast context
            castContext = CastContext.getSharedInstance(appContext)

            // Listen for cast state changes
            castContext?.addCastStateListener(castStateListener)
            sessionManager = castContext?.sessionManager

            // Add session event listeners
            sessionManager?.addSessionManagerListener(sessionManagerListener, CastSession::class.java)
        }
    }

    /**
     * Serialised through the adapters in the CastManager_PlatformClientDataJsonAdapter and
     * CastManager_UserContextJsonAdapter files.
     */
    @JsonClass(generateAdapter = true)
    data class PlatformClientData(val name:String, val id: String)

    @JsonClass(generateAdapter = true)
    data class UserContext(val userAuthToken:String, val platformClient: PlatformClientData, val platformProxyClient: PlatformClientData)

    /**
     * Builds a fresh Moshi for each call and encodes the whole CastMessage, then sends it only if
     * a session is current.
     */
    private fun sendMessageInner(message: CastMessage, nameSpace:String = "urn:x-cast:com.ixletor.platform.player.cast", messageName:MessageName = MessageName.CUSTOM) {
        val moshi = Moshi.Builder().build()
        val jsonAdapter = moshi.adapter(CastMessage::class.java)

        val messageJson = jsonAdapter.toJson(message)

        currentCastSession?.let {

            // The lambda's messageName is the one the channel reports with the result, which
            // shadows the messageName argument used for sending.
            val handler: (MessageName, Result<String, Error>) -> Unit = { messageName, result ->
                when (result) {
                    is Result.Failure -> when (messageName) {
                        MessageName.DEVICE_REGISTRATION -> {
                            managerStateListener?.get()?.onDeviceRegistrationError(result.value)
                        }
                        MessageName.PLAYBACK_AUTHORISATION -> {
                            managerStateListener?.get()?.onPlaybackAuthorisationError(result.value)
                        }
                        else -> {
                            // Failures other than registration and authorisation pass their Error
                            // to the player.
                            castPlayer?.handleReceiverMessagesForPlayback(messageName, result.value)
                        }
                    }
                    is Result.Success -> when (messageName) {
                        MessageName.DEVICE_REGISTRATION -> {
                            managerStateListener?.get()?.onDeviceRegistered()
                        }
                        MessageName.PLAYBACK_AUTHORISATION -> {
                            managerStateListener?.get()?.onPlaybackAuthorised()
                        }
                        MessageName.AD_CUE_POINTS,
                        MessageName.AD_BREAKS,
                        MessageName.AD_BREAK_START,
                        MessageName.AD_START,
                        MessageName.AD_PROGRESS_UPDATE,
                        MessageName.AD_END,
                        MessageName.AD_BREAK_END,
                        MessageName.AD_ERROR -> {
                            // Each ad reply string is parsed again as a CastMessage, and only its
                            // message field reaches the player; if parsing returns null, the
                            // player gets null.
                            val msg = jsonAdapter.fromJson(result.value)?.message
                            castPlayer?.handleReceiverMessagesForPlayback(messageName, msg)
                        }
                        else -> {}
                    }
                }
            }

            messageChannel.sendMessage(
                coroutineScope,
                it,
                messageJson,
                messageName,
                nameSpace,
                handler
            )
        }
    }

    /**
     * Sends the user token plus this device's and the cast device's type and id as a USER_CONTEXT
     * message on the default namespace.
     */
    public fun registerUserData(platformClient:PlatformClient, castDeviceID:String, authToken:String) {
        // Only type, fixed to chromecast, and id, which is castDeviceID, are read below; the other
        // members are not used in this method.
        val platformProxyClientData = object: PlatformClient {
            override val type = "chromecast"
            override val deviceManufacturer: String = ""
            override val deviceModelNumber: String?
                get() = currentCastSession?.castDevice?.modelName
            override val deviceModelName: String
                get() = currentCastSession?.castDevice?.friendlyName ?: ""
            override val deviceOs: String = ""
            override val deviceOsVersion: String
                get() = currentCastSession?.castDevice?.deviceVersion ?: ""
            override val deviceYear: String? = null
            override val id: String
                get() = castDeviceID
        }

        val userContext = UserContext(authToken,  PlatformClientData(platformClient.type,platformClient.id),  PlatformClientData(platformProxyClientData.type, platformProxyClientData.id))

        val message = CastMessage(MessageName.USER_CONTEXT, MessageType.INFO, MessageOrigin.SENDER, userContext)
        sendMessageInner(message, messageName = MessageName.USER_CONTEXT )
    }

    public fun sendMessage(message: CastMessage) {
        sendMessageInner(message)
    }

    /**
     * Replaces any earlier listener, since only one is held.
     */
    public fun registerCastManagerStateListener(managerStateListener: CastManagerStateListener){
        this.managerStateListener = WeakReference(managerStateListener)
    }

    public fun unregisterCastManagerStateListener(){
        this.managerStateListener = null
    }

    /**
     * The session listener is removed before endCurrentSession(true), so this manager's
     * onSessionEnded handling is not reached for that end, and the state listener is already
     * cleared by then.
     */
    public fun dispose() {
        coroutineScope.launch(Dispatchers.Main.immediate) {
            // Remove cast state listener
            castContext?.removeCastStateListener(castStateListener)
            // Remove session manager listener
            sessionManager?.removeSessionManagerListener(sessionManagerListener, CastSession::class.java)
            // Unregister cast manager state listener
            unregisterCastManagerStateListener()
            // Terminate current Cast session
            sessionManager?.endCurrentSession(true)
            // Dispose of the underlying player
            castPlayer?.dispose()
        }
    }
}
