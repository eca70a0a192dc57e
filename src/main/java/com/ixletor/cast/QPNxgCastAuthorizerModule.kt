/*
 * Exposes Cast control to React Native as the QPNxgCastAuthorizer native module. initWithConfig
 * creates the CastManager and registers the state listener. Every other method reaches the Cast
 * player through that nullable manager, so before initialisation they resolve with empty or null
 * results and change nothing. authorizeUserData fetches a user access token through the
 * PlatformAuthorizer delegate, keeps it in authToken and registers it with the manager for a
 * device. castMedia later builds a Widevine DASH asset that carries that token and loads it on the
 * Cast player. Player events reach JS only after attachListener, and most calls switch to the main
 * dispatcher before they touch the manager or player.
 */
package com.ixletor.cast

import android.net.Uri
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.framework.CastState
import com.google.android.gms.common.images.WebImage
import com.ixletor.CastAuthConfig
import com.ixletor.castAuthConfigFrom
import com.ixletor.platformClientFrom
import com.ixletor.toErrorJS
import com.ixletor.playback.trackVariantInfoFrom
import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.cast.CastManager
import com.ixletor.vstb7.cast.model.CastAsset
import com.ixletor.vstb7.cast.model.CastPlatformAsset
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.platform.PlatformAuthorizer
import com.ixletor.vstb7.platform.UserAuthorizationData
import com.ixletor.vstb7.platform.model.ConsumptionType
import com.ixletor.vstb7.platform.model.DrmType
import com.ixletor.vstb7.platform.model.MediaType
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.TrackVariantInfo
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Key shared by the castSessionStarted event payload and the authorizeUserData request map.
 */
const val CAST_DEVICE_ID = "castDeviceID"
/**
 * Used as the JS module name and as the log tag here and in both listeners.
 */
const val MODULE_NAME = "QPNxgCastAuthorizer"
const val CAST_PLATFORM_CLIENT = "platformClient"

internal class QPNxgCastAuthorizerModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * Null until initWithConfig runs; dispose does not reset it, so isConfigured still resolves
     * true after dispose.
     */
    private var castManager: CastManager? = null

    /**
     * One listener instance is reused by attachListener and detachListener, so removeListener gets
     * the same object that was added.
     */
    private var listener: CastPlayerListener = CastPlayerListener(reactContext)
    private val castManagerStateListener: CastStateListener = CastStateListener(reactContext)
    /**
     * Set by authorizeUserData and read by startCasting, so casting uses the token from the most
     * recent successful authorization.
     */
    private var authToken: String = ""

    private val logger = FoundationFactory.defaultPlatformFactory().loggerWith {
        tag(MODULE_NAME)
        maxVerboseLevel(Logger.Level.WARN)
        prefixCallSiteInfo(true)
    }

    @ReactMethod
    fun initWithConfig(promise: Promise) {
        logger.debug { "initWithConfig" }
        // A second call replaces the manager and registers the same state listener on the new one.
        castManager = CastManager(reactContext.applicationContext)
        castManager?.registerCastManagerStateListener(castManagerStateListener)
        promise.resolve(null)
    }

    @ReactMethod
    fun isConfigured(promise: Promise) {
        logger.debug { "isConfigured" }
        // Reports only that initWithConfig has run; it does not check for devices or a session.
        promise.resolve(castManager != null)
    }

    @ReactMethod
    fun dispose(promise: Promise) {
        logger.debug { "dispose" }
        // launch only schedules the disposal on the main thread, so the promise may resolve before
        // dispose has run.
        CoroutineScope(Dispatchers.Main).launch {
            castManager?.dispose()
        }
        promise.resolve(null)
    }

    @ReactMethod
    fun castMedia(request: ReadableMap, headers: ReadableMap?) {
        logger.debug { "castMedia::${request}" }

        try {
            CoroutineScope(Dispatchers.Main).launch(CoroutineExceptionHandler { _, error -> logger.warn { "castMedia failed: $error" } }) {
                // Playback that is running is stopped first so the new media replaces it; in any
                // other state the media loads straight away.
                if (castManager?.castPlayer?.playbackState == PlaybackState.STARTED) {
                    castManager?.castPlayer?.stop()
                }

                // Parsing happens inside the coroutine, so a malformed request ends in the
                // handler's warning log; castMedia has no promise to reject.
                val castAuthConfig = castAuthConfigFrom(request, headers)
                startCasting(castAuthConfig)
            }
        } catch (error: RuntimeException) {

        }
    }

    @ReactMethod
    fun getCastState(promise: Promise) {
        logger.debug { "getCastState" }

        try {
            CoroutineScope(Dispatchers.Main).launch {
                // Maps the Cast framework state to a JS string; a missing manager or context, or
                // any other state value, resolves null.
                val castState = when (castManager?.castContext?.castState) {
                    CastState.NO_DEVICES_AVAILABLE -> "noDevicesAvailable"
                    CastState.NOT_CONNECTED -> "notConnected"
                    CastState.CONNECTING -> "connecting"
                    CastState.CONNECTED -> "connected"
                    else -> null
                }
                promise.resolve(castState)
            }
        } catch (error: RuntimeException) {
            promise.reject(error)
        }
    }

    @ReactMethod
    fun getCastPlaybackState(promise: Promise) {
        logger.debug { "getCastPlaybackState" }

        try {
            CoroutineScope(Dispatchers.Main).launch {
                // Resolves the PlaybackState enum name, for example "STARTED", or an empty string
                // when there is no manager or player.
                promise.resolve(castManager?.castPlayer?.playbackState?.name ?: "")
            }
        } catch (error: RuntimeException) {
            promise.reject(error)
        }
    }

    @ReactMethod
    fun playCast(promise: Promise) {
        logger.debug { "playCast" }

        try {
            CoroutineScope(Dispatchers.Main).launch {
                // Resolves even when the manager or player is missing, because the null-checked
                // call then skips the action without an error; pause, stop and seek behave the
                // same.
                castManager?.castPlayer?.play()
                promise.resolve(null)
            }
        } catch (error: RuntimeException) {
            promise.reject(error)
        }
    }

    @ReactMethod
    fun pauseCast(promise: Promise) {
        logger.debug { "pauseCast" }

        try {
            CoroutineScope(Dispatchers.Main).launch {
                castManager?.castPlayer?.pause()
                promise.resolve(null)
            }
        } catch (error: RuntimeException) {
            promise.reject(error)
        }
    }

    @ReactMethod
    fun stopCast(promise: Promise) {
        logger.debug { "stopCast" }

        try {
            CoroutineScope(Dispatchers.Main).launch {
                castManager?.castPlayer?.stop()
                promise.resolve(null)
            }
        } catch (error: RuntimeException) {
            promise.reject(error)
        }
    }

    @ReactMethod
    fun setCastPreferredTrackVariant(
        trackVariantTypeJS: String,
        trackVariantInfoJS: ReadableMap,
        promise: Promise
    ) {
        logger.debug { "setCastPreferredTrackVariant" }

        try {
            // Unlike the other controls, this handler rejects the promise, so an unknown type name
            // that makes valueOf throw reaches JS as a rejection.
            CoroutineScope(Dispatchers.Main).launch(CoroutineExceptionHandler { _, error -> promise.reject(error) }) {
                // The JS string must match an enum constant name exactly, case included.
                val type: TrackVariantInfo.Type = TrackVariantInfo.Type.valueOf(trackVariantTypeJS)

                castManager?.castPlayer?.setPreferredTrackVariant(
                    type,
                    trackVariantInfoFrom(trackVariantInfoJS)
                )
                promise.resolve(null)
            }

        } catch (error: RuntimeException) {
            promise.reject(error)
        }
    }

    @ReactMethod
    fun seek(seekPosition: Int, promise: Promise) {
        logger.debug { "seek" }

        try {
            CoroutineScope(Dispatchers.Main).launch {
                // The JS number arrives as an Int and is widened to the Long position the player
                // takes.
                castManager?.castPlayer?.seek(seekPosition.toLong())
                promise.resolve(null)
            }
        } catch (error: RuntimeException) {
            promise.reject(error)
        }
    }

    @ReactMethod
    fun authorizeUserData(request: ReadableMap, promise: Promise) {
        logger.debug { "authorizeUserData" }

        // The platform client and the device ID come from the same request map, under the
        // platformClient and castDeviceID keys.
        val platformClient = platformClientFrom(request.getMap(CAST_PLATFORM_CLIENT))
        val castDeviceID = request.getString(CAST_DEVICE_ID)

        // A missing, empty or whitespace-only ID such as "  " is rejected before any token is
        // requested.
        if (castDeviceID.isNullOrBlank()) {
            logger.warn { "castDeviceID not found" }
            promise.reject(IllegalArgumentException("castDeviceID not found"))
            return
        }

        CoroutineScope(Dispatchers.Main).launch {
            // Suspends until the delegate reports a token or an error; it fails at once with code
            // -1 when there is no PlatformAuthorizer instance or delegate.
            when (val result = acquireUserAuthorizationData()) {
                is Result.Success -> {
                    logger.debug { "user access token received." }
                    authToken = result.value.accessToken

                    // The coroutine already runs on Main, so this withContext stays on the same
                    // thread.
                    withContext(Dispatchers.Main) {
                        castManager?.registerUserData(
                            platformClient,
                            castDeviceID,
                            authToken
                        )
                    }

                    promise.resolve(null)
                }

                is Result.Failure -> {
                    logger.warn { "Failed to acquire user access token: ${result.value}" }
                    // Rejects with code "-1" and the error turned into a JS map by toErrorJS.
                    promise.reject("-1", toErrorJS(result.value))
                }
            }
        }
    }

    @ReactMethod
    fun attachListener(promise: Promise) {
        logger.debug { "attachListener" }
        CoroutineScope(Dispatchers.Main).launch {
            // Takes effect only if a player exists at this moment; attaching before initWithConfig
            // resolves without registering anything.
            castManager?.castPlayer?.addListener(listener)
            promise.resolve(null)
        }
    }

    @ReactMethod
    fun detachListener(promise: Promise) {
        logger.debug { "detachListener" }
        CoroutineScope(Dispatchers.Main).launch {
            castManager?.castPlayer?.removeListener(listener)
            promise.resolve(null)
        }
    }

    private fun startCasting(castAuthConfig: CastAuthConfig) {
        logger.debug { "startCasting" }
        // Does nothing when there is no manager or player, and castMedia is not told.
        // ConsumptionType.valueOf throws for a name that matches no constant, and that exception
        // lands in castMedia's exception handler; the catalog type is lower-cased with the default
        // locale.
        castManager?.castPlayer?.let { player ->
            val asset = CastPlatformAsset(
                castAuthConfig.mediaId,
                ConsumptionType.valueOf(castAuthConfig.consumptionType),
                castAuthConfig.catalogType.lowercase(Locale.getDefault()),
                MediaType.DASH,
                DrmType.WIDEVINE,
                initialPlaybackPositionMs = castAuthConfig.initialPlaybackPositionMs
            )

            // Combines the stored token with the asset and the headers from the request.
            val castAsset = CastAsset(
                authToken,
                asset,
                castAuthConfig.headers
            )

            // Cast metadata is always typed as a movie, with the config title and a single image
            // taken from the config URI.
            val mediaMetadata =
                MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE)
            mediaMetadata.putString(
                MediaMetadata.KEY_TITLE,
                castAuthConfig.title
            )
            mediaMetadata.addImage(WebImage(Uri.parse(castAuthConfig.uri)))

            // Loading runs in a separate scope, not as a child of castMedia's coroutine, so that
            // coroutine's exception handler does not cover it.
            CoroutineScope(Dispatchers.Main).launch {
                player.loadMedia(castAsset, mediaMetadata)
            }
        }
    }

    /**
     * Evaluates to null when PlatformAuthorizer has no instance or delegate, and the caller treats
     * that as not configured; otherwise it starts the fetch and passes exactly one of token or
     * error to callback.
     */
    private fun acquireUserAuthorizationDataInner(
        callback: Callback<UserAuthorizationData, Error>
    ) = PlatformAuthorizer.instance?.userAuthorizationDelegate?.let { userAuthorizationDelegate ->
        userAuthorizationDelegate.fetchUserAuthorizationToken { userAuthorizationData, error ->
            if (userAuthorizationData == null && error == null) {
                // Both values being null breaks the delegate's contract, so it is raised inside
                // the delegate's callback instead of completing callback.
                throw IllegalStateException("Either UserAuthorizationData instance or Error instance should be non-null")
            }

            // If both values are present, the token wins and the error is ignored.
            userAuthorizationData?.let {
                callback.complete(userAuthorizationData, null)
                return@fetchUserAuthorizationToken
            }

            error?.let {
                callback.complete(null, error)
                return@fetchUserAuthorizationToken
            }
        }
    }

    /**
     * Turns the callback API into a suspend call: Success carries the authorization data and
     * Failure carries the delegate's error. The trailing elvis handles a null return from the
     * inner function by resuming with a Failure of code -1.
     */
    private suspend fun acquireUserAuthorizationData(): Result<UserAuthorizationData, Error> =
        suspendCancellableCoroutine { continuation ->
            acquireUserAuthorizationDataInner { userAuthorizationData, error ->
                userAuthorizationData?.let {
                    continuation.resume(Result.Success(userAuthorizationData))
                } ?: kotlin.run {
                    // Reached only when the data is null; a non-null error then resumes with
                    // Failure.
                    error?.let { continuation.resume(Result.Failure(error)) }
                }
            } ?: continuation.resume(Result.Failure(Error.create(-1, "PlatformAuthorizer not configured")))
        }

    /**
     * The name JS uses to look up this native module.
     */
    override fun getName(): String {
        return MODULE_NAME
    }

}
