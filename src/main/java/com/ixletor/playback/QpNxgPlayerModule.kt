/*
 * Exposes Android playback players to React Native JavaScript as numbered player handles.
 * createPlayer builds a platform player, may wrap it in a composed player and then an IMA ad
 * player, stores it under a new integer ID and resolves the promise with that ID. Every other
 * bridge method takes that ID and looks the player up in playerList. It rejects the promise when
 * the ID is unknown or a RuntimeException is thrown. One AudioFocusHelper, replaced on each
 * createPlayer, requests focus before play and seek to live edge, and the module's focus callback
 * pauses and later resumes the player whose ID that helper holds. The companion object keeps
 * per-ID configs, analytics reporter slots and a static link to the latest module, so playerFor
 * and the Conviva and Youbora setup can reach players by ID.
 */
package com.ixletor.playback

import android.graphics.Bitmap
import android.graphics.Color
import android.media.AudioManager
import android.util.Log
import android.util.TypedValue
import android.widget.Toast

import androidx.collection.ArrayMap

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.ixletor.qualitySelectionParamsFrom
import com.ixletor.subtitleStyleParamsFrom
import com.ixletor.QPNxgConvivaReporter
import com.ixletor.QPNxgYouboraReporter
import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.platform.player.PlatformPlayer
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.ad.AdComposedPlayer
import com.ixletor.vstb7.player.ima.IMAAdPlayerFactory
import com.ixletor.vstb7.player.ima.model.GoogleIMAAdRequest
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.ResizeMode
import com.ixletor.vstb7.player.model.TrackVariantInfo
import com.ixletor.vstb7.player.text.CaptionStyle

/**
 * Bridge module and audio focus listener in one object; the module itself is passed to each
 * AudioFocusHelper, so focus changes arrive in onAudioFocusChange below.
 */
@Suppress("unused")
class QpNxgPlayerModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext),
    AudioManager.OnAudioFocusChangeListener {

    /**
     * Holds only the helper of the most recently created player, since each createPlayer replaces
     * it. Focus requests, abandons and focus callbacks all follow that single player ID, and
     * dispose leaves the helper in place.
     */
    private var audioFocusHelper: AudioFocusHelper? = null
    /** Set when a focus loss pauses a playing player, so the gain resumes only that playback, unless JS pauses it meanwhile. */
    private var resumeOnFocusGain = false
    /**
     * Player handles by ID. ArrayMap keeps its keys ordered by hash, and an Int key hashes to its
     * own value, so keyAt(size - 1) is the highest ID; createPlayer relies on that ordering.
     */
    private val playerList = ArrayMap<Int, Player>(4)
    /**
     * Listener that attachListener added to each player, kept so detachListener can remove the
     * same instance; there is one entry per ID, and a later attach overwrites the earlier entry.
     */
    private val playerListenerList = ArrayMap<Int, Player.Listener>(4)

    /**
     * Name under which JavaScript finds this module in NativeModules.
     */
    override fun getName() = "QpNxgPlayer"

    /**
     * Every construction overwrites the static instance, so playerFor and the reporters see the
     * players of the module built last.
     */
    init {
        Log.i("QpNxgPlayer", "Player Module created")
        instance = this
    }

    @ReactMethod
    fun createPlayer(playerConfig: ReadableMap, promise: Promise) {
        // The logger is used only by the DRM delegate. It is built before the try, so a failure
        // here is thrown out of the method instead of rejecting the promise.
        val logger =
            FoundationFactory.defaultPlatformFactory().loggerWith {
                tag("RN-FL-NXG-PLAYER")
                maxVerboseLevel(Logger.Level.WARN)
                prefixCallSiteInfo(true)
            }

        try {
            // playerBuilderFrom reads the JS config; a RuntimeException from it or from build
            // rejects the promise before any map is touched, so no ID is taken.
            val playerBuilder = playerBuilderFrom(playerConfig)
            val platformPlayer = playerBuilder.build(reactContext.applicationContext)
            // The DRM delegate is set on the innermost platform player, before any wrapping below.
            platformPlayer.drmDelegate = PlatformPlayer.defaultDRMDelegate(logger)
            // new ID is one past the highest ID currently in use
            val playerID =
                if (playerList.size == 0) 0 else playerList.keyAt(playerList.size - 1) + 1
            // An absent key gives a single space, which is not DOWNLOAD, so composition is tried;
            // only a DOWNLOAD type, in any letter case, keeps the bare platform player at this
            // step.
            val deliveryType = if (playerConfig.hasKey("deliveryType")) playerConfig.getString("deliveryType") else " "
            var player: Player = platformPlayer
            if (!("DOWNLOAD").equals(deliveryType, ignoreCase = true)) {
                val composablePlayer =
                    composedPlayerFor(playerConfig, platformPlayer)
                // When composedPlayerFor returns null, the platform player is kept.
                if (composablePlayer != null) player = composablePlayer
            }
            // Ad wrapping comes last, so the IMA player's content player is the composed player
            // when one was made. A missing, null or blank adURL leaves the player unwrapped, and
            // DOWNLOAD delivery can still be wrapped here.
            if (playerConfig.hasKey("adURL")) {
                val adUrl = playerConfig.getString("adURL")
                if (!adUrl.isNullOrBlank()) {
                    player = IMAAdPlayerFactory.imaAdComposedPlayerWith(
                        reactContext.applicationContext,
                        contentPlayer = player,
                        adRequest = GoogleIMAAdRequest(adUrl)
                    )
                }
            }
            // A new helper is made for every player and replaces the previous one, so from now on
            // focus follows this ID.
            audioFocusHelper = AudioFocusHelper(reactContext.applicationContext, this, playerID)
            // Storing under playerID makes it the highest key. With IDs 0, 1 and 2 in use the next
            // ID is 3. After dispose(2) the next is 2 again, and its config and reporter slots
            // below are overwritten. With only 1 and 2 left the next is 3, so freed low IDs are
            // not reused.
            playerList[playerID] = player
            // The config is kept in the companion map so configureConviva and configureYoubora can
            // read it later by ID; both reporter slots start as null until those run.
            playerConfigList[playerID] = playerConfig
            youboraReporterList[playerID] = null
            convivaReporterList[playerID] = null

            promise.resolve(playerID)
        } catch (exception: RuntimeException) {
            promise.reject(exception)
        }
    }

    @ReactMethod
    fun attachListener(playerID: Int, promise: Promise) {
        try {
            // An unknown or disposed ID rejects here with IllegalArgumentException, as in every
            // method that looks up a player.
            val player = playerList[playerID] ?: throw IllegalArgumentException("Required value was null.")
            // Each listener gets the React context and this player's ID.
            val playListener = PlayerListener(reactContext, playerID)
            playerListenerList[playerID] = playListener
            player.addListener(playListener)
            promise.resolve(null)
        } catch (exception: RuntimeException) {
            promise.reject(exception)
        }
    }

    @ReactMethod
    fun detachListener(playerID: Int, promise: Promise) {
        try {
            val player = playerList[playerID] ?: throw IllegalArgumentException("Required value was null.")
            // A missing listener is not an error: the promise still resolves and the player is
            // left untouched.
            val listener = playerListenerList[playerID]
            playerListenerList.remove(playerID)
            listener?.also {
                player.removeListener(it)
            }
            promise.resolve(null)
        } catch (exception: RuntimeException) {
            promise.reject(exception)
        }
    }

    @ReactMethod
    fun load(playerID: Int, promise: Promise) {
        try {
            val player = playerList[playerID] ?: throw IllegalArgumentException("Required value was null.")
            player.load()
            promise.resolve(null)
        } catch (exception: RuntimeException) {
            promise.reject(exception)
        }
    }

    @ReactMethod
    fun play(playerID: Int, promise: Promise) {
        try {
            val player = playerList[playerID] ?: throw IllegalArgumentException("Required value was null.")
            // Play needs focus first. With a null helper or a refused request, a long toast asks
            // the user to close other media and play is skipped. The promise still resolves, so JS
            // cannot tell the two outcomes apart.
            if (audioFocusHelper?.requestFocus() == true) player.play()
            else Toast.makeText(reactContext.applicationContext, "Please close the other media to start the playback.", Toast.LENGTH_LONG).show()
            promise.resolve(null)
        } catch (exception: RuntimeException) {
            promise.reject(exception)
        }
    }

    @ReactMethod
    fun seekToLiveEdge(playerID: Int, promise: Promise) {
        try {
            val player = playerList[playerID] ?: throw IllegalArgumentException("Required value was null.")
            // Same focus gate as play: on a refusal no seek happens, and the promise still
            // resolves.
            if (audioFocusHelper?.requestFocus() == true) player.seekToLiveEdge()
            else Toast.makeText(reactContext.applicationContext, "Please close the other media to start the playback.", Toast.LENGTH_LONG).show()
            promise.resolve(null)
        } catch (exception: RuntimeException) {
            promise.reject(exception)
        }
    }

    @ReactMethod
    fun pause(playerID: Int, promise: Promise) {
        try {
            val player = playerList[playerID] ?: throw IllegalArgumentException("Required value was null.")
            player.pause()
            // A pause during a focus loss holds when the focus comes back.
            if (playerID == audioFocusHelper?.playerId) resumeOnFocusGain = false
            promise.resolve(null)
        } catch (exception: RuntimeException) {
            promise.reject(exception)
        }
    }

    @ReactMethod
    fun getCurrentWindowDurationMs(playerID: Int, promise: Promise) {
        try {
            val player = playerList[playerID] ?: throw IllegalArgumentException("Required value was null.")
            // Values go to JS as decimal strings, not numbers, and the caller must parse them; the
            // three getters below follow the same rule.
            promise.resolve(player.currentWindowDurationMs.toString())
        } catch (exception: RuntimeException) {
            promise.reject(exception)
        }
    }

    @ReactMethod
    fun getCurrentTimeInWindowMs(playerID: Int, promise: Promise) {
        try {
            val player = playerList[playerID] ?: throw IllegalArgumentException("Required value was null.")
            promise.resolve(player.currentTimeInWindowMs.toString())
        } catch (exception: RuntimeException) {
            promise.reject(exception)
        }
    }

    @ReactMethod
    fun getCurrentEpochTimeMs(playerID: Int, promise: Promise) {
        try {
            val player = playerList[playerID] ?: throw IllegalArgumentException("Required value was null.")
            promise.resolve(player.currentEpochTimeMs.toString())
        } catch (exception: RuntimeException) {
            promise.reject(exception)
        }
    }

    @ReactMethod
    fun getCurrentOffsetFromLiveEdgeMs(playerID: Int, promise: Promise) {
        try {
            val player = playerList[playerID] ?: throw IllegalArgumentException("Required value was null.")
            promise.resolve(player.currentOffsetFromLiveEdgeMs.toString())
        } catch (exception: RuntimeException) {
            promise.reject(exception)
        }
    }

    @ReactMethod
    fun setPlaybackSpeed(playerID: Int, playbackSpeed: String, promise: Promise) {
        try {
            val player = playerList[playerID] ?: throw IllegalArgumentException("Required value was null.")
            // Parsing happens on the calling thread, so a string such as "fast" rejects with
            // NumberFormatException, while "1.5" becomes 1.5f.
            val rateFactor = playbackSpeed.toFloat()
            // The rate is set later on the UI thread, and the promise resolves before that runs,
            // so resolution does not mean the new rate is already in effect.
            UiThreadUtil.runOnUiThread {
                player.playbackRateFactor = rateFactor
            }
            promise.resolve(null)
        } catch (exception: RuntimeException) {
            promise.reject(exception)
        }
    }

    @ReactMethod
    fun seek(playerID: Int, seekPosition: Int, promise: Promise) {
        try {
            val player = playerList[playerID] ?: throw IllegalArgumentException("Required value was null.")
            // The Int position is widened to Long and passed on unchanged; seekToPosition below
            // does the same.
            player.seek(seekPosition.toLong())
            promise.resolve(null)
        } catch (exception: RuntimeException) {
            promise.reject(exception)
        }
    }


    @ReactMethod
    fun stop(playerID: Int, promise: Promise) {
        try {
            val player = playerList[playerID] ?: throw IllegalArgumentException("Required value was null.")
            // Focus is abandoned before stopping, and for whichever ID the helper holds, which
            // need not be this one.
            audioFocusHelper?.abandonFocus()
            player.stop()
            promise.resolve(null)
        } catch (exception: RuntimeException) {
            promise.reject(exception)
        }
    }

    @ReactMethod
    fun seekToPosition(playerID: Int, seekPosition: Int, promise: Promise) {
        try {
            val player = playerList[playerID] ?: throw IllegalArgumentException("Required value was null.")
            player.seek(seekPosition.toLong())
            promise.resolve(null)
        } catch (exception: RuntimeException) {
            promise.reject(exception)
        }
    }

    @ReactMethod
    fun getSelectedTrack(playerID: Int, trackVariantTypeJS: String, promise: Promise) {
        try {
            val player = playerList[playerID] ?: throw IllegalArgumentException("Required value was null.")
            // The type name must match a TrackVariantInfo.Type constant exactly, letter case
            // included; otherwise valueOf throws IllegalArgumentException and the promise rejects.
            promise.resolve(
                toTrackVariantInfoJS(
                    player.activeTrackVariant(
                        TrackVariantInfo.Type.valueOf(
                            trackVariantTypeJS
                        )
                    )
                )
            )
        } catch (exception: RuntimeException) {
            promise.reject(exception)
        }

    }

    @ReactMethod
    fun dispose(playerID: Int, promise: Promise) {
        try {
            // Disposing an unknown ID only logs a warning and still resolves. detachListener has
            // to run before dispose, since after dispose its player lookup rejects.
            if (playerList[playerID] == null) Log.w("QpNxgPlayer", "Player already disposed !")
            // Focus is given up whatever the ID is; the helper stays for the other players' play.
            // Only the playerList entry is removed. The config and reporter entries stay until
            // createPlayer reuses the ID.
            audioFocusHelper?.abandonFocus()
            playerList.remove(playerID)
            promise.resolve(null)
        } catch (exception: RuntimeException) {
            promise.reject(exception)
        }
    }

    @ReactMethod
    fun getAvailableTrackVariants(
        playerID: Int,
        trackVariantTypeJS: String,
        promise: Promise
    ) {
        try {
            val player = playerList[playerID] ?: throw IllegalArgumentException("Required value was null.")
            // An unknown type name rejects; an empty variant list resolves with an empty array.
            val trackVariantInfoList =
                player.availableTrackVariants(TrackVariantInfo.Type.valueOf(trackVariantTypeJS))
            val result = Arguments.createArray()
            trackVariantInfoList.forEach { trackVariantInfo ->
                result.pushMap(
                    toTrackVariantInfoJS(
                        trackVariantInfo
                    )
                )
            }
            promise.resolve(result)
        } catch (exception: RuntimeException) {
            promise.reject(exception)
        }

    }

    @ReactMethod
    fun setPreferredTrackVariant(
        playerID: Int,
        trackVariantTypeJS: String,
        trackVariantInfoJS: ReadableMap,
        promise: Promise
    ) {
        try {
            val player = playerList[playerID] ?: throw IllegalArgumentException("Required value was null.")
            // Arguments are evaluated in order, so a bad type name rejects before the variant map
            // is converted.
            player.setPreferredTrackVariant(
                TrackVariantInfo.Type.valueOf(trackVariantTypeJS),
                trackVariantInfoFrom(trackVariantInfoJS)
            )
            promise.resolve(null)
        } catch (exception: RuntimeException) {
            promise.reject(exception)
        }
    }

    @ReactMethod
    fun getThumbnailPreview(
        playerID: Int,
        currentPosition: Double,
        promise: Promise
    ) {
        try {
            val player = playerList[playerID] ?: throw IllegalArgumentException("Required value was null.")
            // resolved is read right after getThumbnail returns, so only a handler call made
            // inside getThumbnail counts.
            var resolved = false
            // The position is truncated toward zero, so 12345.9 becomes 12345.
            player.getThumbnail(currentPosition.toLong()) { bmp: Bitmap ->
                resolved = true
                promise.resolve(
                    convertBitmapToBase64(
                        bmp
                    )
                )
            }
            // The handler runs only for a cached sprite; on a miss the sprite is fetched for a later call.
            if (!resolved) promise.resolve(null)
        } catch (exception: RuntimeException) {
            promise.reject(exception)
        }

    }

    @ReactMethod
    fun setSubtitleTextStyle(
        playerID: Int,
        subtitleStyleInfoJS: ReadableMap,
        promise: Promise
    ) {
        try {
            val player = playerList[playerID] ?: throw IllegalArgumentException("Required value was null.")
            // Size is applied first and colours second. If parseColor rejects a colour string, the
            // promise rejects but the new size is already set. A null captionSettingsSelector
            // skips both steps and still resolves.
            val subtitleStyle = subtitleStyleParamsFrom(subtitleStyleInfoJS)

            //setting subtitle text size
            player.captionSettingsSelector
                ?.setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, subtitleStyle.fontSize.toFloat())
            //setting subtitle text color
            player.captionSettingsSelector?.setStyle(
                CaptionStyle(
                    foregroundColor = Color.parseColor(subtitleStyle.foregroundColor),
                    backgroundColor = Color.parseColor(subtitleStyle.backgroundColor)
                )
            )
            promise.resolve(null)
        } catch (exception: RuntimeException) {
            promise.reject(exception)
        }
    }

    @ReactMethod
    fun setVideoAspect(
        playerID: Int,
        sizeAspect: String,
        promise: Promise
    ) {
        try {
            val player = playerList[playerID] ?: throw IllegalArgumentException("Required value was null.")
            // Unrecognised aspect names fall back to FILL in transformVideoAspect.
            player.resizeMode = transformVideoAspect(sizeAspect)
            promise.resolve(null)
        } catch (exception: RuntimeException) {
            promise.reject(exception)
        }
    }

    @ReactMethod
    fun setQualitySelection(
        playerID: Int,
        qualitySelectionInfoJS: ReadableMap,
        promise: Promise
    ) {
        try {
            val player = playerList[playerID] ?: throw IllegalArgumentException("Required value was null.")
            val qualitySelection =
                qualitySelectionParamsFrom(qualitySelectionInfoJS)
            // The quality type must name a TrackVariantInfo.Type constant; the bitrate is passed
            // on unchanged as the peak threshold.
            player.setPreferredPeakBitrateThreshold(
                TrackVariantInfo.Type.valueOf(qualitySelection.qualitySelectionType),
                qualitySelection.qualityBitRate
            )
            promise.resolve(null)
        } catch (exception: RuntimeException) {
            promise.reject(exception)
        }
    }

    @ReactMethod
    fun skipAd(playerID: Int, promise: Promise) {
        try {
            val player = playerList[playerID] ?: throw IllegalArgumentException("Required value was null.")
            (player as? AdComposedPlayer)?.skipAd()
            // A player without an ad wrapper ignores the call, and the promise still resolves.
            promise.resolve(null)
        } catch (exception: RuntimeException) {
            promise.reject(exception)
        }
    }

    @ReactMethod
    fun discardAdBreak(playerID: Int, promise: Promise) {
        try {
            val player = playerList[playerID] ?: throw IllegalArgumentException("Required value was null.")
            (player as? AdComposedPlayer)?.discardAdBreak()
            // As with skipAd, this is a no-op for players without an ad wrapper.
            promise.resolve(null)
        } catch (exception: RuntimeException) {
            promise.reject(exception)
        }
    }

    @ReactMethod
    fun getCuePoints(playerID: Int, promise: Promise) {
        // The array is created outside the try and resolved empty when the player has no ad
        // wrapper or its cue points are null.
        val result = WritableNativeArray()
        try {
            val player = playerList[playerID] ?: throw IllegalArgumentException("Required value was null.")
            (player as? AdComposedPlayer)?.cuePoints?.forEach {
                result.pushMap(toCuePointJS(it))
            }
            promise.resolve(result)
        } catch (exception: RuntimeException) {
            promise.reject(exception)
        }
    }

    /**
     * Emits a named event with a map payload through the React Native device event emitter; JS
     * listeners subscribe under the same name.
     */
    private fun sendEvent(reactContext: ReactContext, eventName: String, params: WritableMap) {
        Log.v("QpNxgPlayer", "sendEvent: $eventName")
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
    }

    /**
     * Same shape as the bridge methods above: look up the player, run the block, resolve with
     * null, and reject on an unknown ID or any RuntimeException the block throws.
     */
    private fun withPlayerFor(playerID: Int, promise: Promise, block: (Player) -> Unit) {
        try {
            block(playerList[playerID] ?: throw IllegalArgumentException("Required value was null."))
            promise.resolve(null)
        } catch (exception: RuntimeException) {
            promise.reject(exception)
        }
    }

    /**
     * Like withPlayerFor, but resolves with the array the block returns; the string and map
     * variants below differ only in result type.
     */
    private fun arrayResultWithPlayerFor(
        playerID: Int,
        promise: Promise,
        block: (Player) -> WritableArray
    ) {
        try {
            val result = block(playerList[playerID] ?: throw IllegalArgumentException("Required value was null."))
            promise.resolve(result)
        } catch (exception: RuntimeException) {
            promise.reject(exception)
        }
    }

    private fun stringResultWithPlayerFor(
        playerID: Int,
        promise: Promise,
        block: (Player) -> String
    ) {
        try {
            val result = block(playerList[playerID] ?: throw IllegalArgumentException("Required value was null."))
            promise.resolve(result)
        } catch (exception: RuntimeException) {
            promise.reject(exception)
        }
    }

    private fun mapResultWithPlayerFor(
        playerID: Int,
        promise: Promise,
        block: (Player) -> WritableMap
    ) {
        try {
            val result = block(playerList[playerID] ?: throw IllegalArgumentException("Required value was null."))
            promise.resolve(result)
        } catch (exception: RuntimeException) {
            promise.reject(exception)
        }
    }

    /**
     * Matching is exact and case-sensitive: "resizeAspectFill" gives ZOOM, "resizeAspect" gives
     * FIT, and every other string gives FILL.
     */
    private fun transformVideoAspect(videoAspect: String): ResizeMode {
        return when (videoAspect) {
            "resizeAspectFill" -> ResizeMode.ZOOM
            "resizeAspect" -> ResizeMode.FIT
            else -> ResizeMode.FILL
        }
    }

    /**
     * Acts only on the player whose ID the current helper holds; focus codes other than the five
     * listed are ignored.
     */
    override fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            // All three loss kinds are handled alike, so a loss that allows ducking still pauses
            // instead of lowering the volume.
            AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                // When there is no helper, -1 is looked up. IDs start at 0, so that finds no
                // player and nothing happens. Only a player that was playing resumes on the gain.
                val player = playerFor(audioFocusHelper?.playerId ?: -1)
                resumeOnFocusGain = player?.playbackState == PlaybackState.STARTED
                player?.pause()
            }
            // The flag is cleared whether or not a resume happened, so a second gain without a new
            // loss does nothing.
            AudioManager.AUDIOFOCUS_GAIN, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT -> {
                if (resumeOnFocusGain) playerFor(audioFocusHelper?.playerId ?: -1)?.play()
                resumeOnFocusGain = false
            }
        }
    }

    companion object {
        /**
         * Static per-ID maps shared beyond this module. A reporter slot holds null until
         * configureYoubora or configureConviva fills it, and createPlayer resets both slots when
         * an ID is reused.
         */
        val youboraReporterList = ArrayMap<Int, QPNxgYouboraReporter?>(4)
        val playerConfigList = ArrayMap<Int, ReadableMap>(4)
        val convivaReporterList = ArrayMap<Int, QPNxgConvivaReporter?>(4)

        @JvmStatic
        internal var instance: QpNxgPlayerModule? = null

        @JvmStatic
        fun playerFor(playerId: Int): Player? {
            return try {
                instance?.playerList?.get(playerId)
            } catch (exception: RuntimeException) {
                exception.printStackTrace()
                null
            }
        }

        /**
         * Does nothing when no config is stored for the ID. A reporter is made only when
         * isConvivaEnabled is true and convivaOptions has a non-blank convivaCustomerKey; absent
         * keys default to false or null.
         */
        fun configureConviva(playerID: Int, reactContext: ReactContext) {
            val config = playerConfigList[playerID]
            config?.also {
                val player = playerFor(playerID)
                val isConvivaEnabled = if (it.hasKey("isConvivaEnabled")) it.getBoolean("isConvivaEnabled") else false
                val convivaConfig = if (it.hasKey("convivaOptions")) it.getMap("convivaOptions") else null
                val customerKey =
                    if (convivaConfig?.hasKey("convivaCustomerKey") == true) convivaConfig.getString("convivaCustomerKey") else null
                val gatewayUrl =
                    if (convivaConfig?.hasKey("convivaGatewayURL") == true) convivaConfig.getString("convivaGatewayURL") else null
                val isLive =
                    if (convivaConfig?.hasKey("isLive") == true) convivaConfig.getBoolean("isLive") else false
                val viewerId =
                    if (convivaConfig?.hasKey("viewerId") == true) convivaConfig.getString("viewerId") else null

                if (isConvivaEnabled && !customerKey.isNullOrBlank()) {
                    val convivaReporter = QPNxgConvivaReporter(reactContext, customerKey, gatewayUrl)
                    val mediaName = if (convivaConfig?.hasKey("mediaName") == true) convivaConfig.getString("mediaName") else null
                    // Analytics are built before the reporter is stored and started.
                    // onContentPlaybackStart gets that videoAnalytics, the full config and the raw
                    // player, which is null when the ID has no player.
                    convivaReporter.buildConvivaAnalytics(reactContext)
                    convivaReporterList[playerID] = convivaReporter
                    convivaReporter.onContentPlaybackStart(
                        convivaReporter.videoAnalytics,
                        player?.rawPlayer,
                        it, isLive, viewerId, mediaName
                    )
                }
            }
        }

        /**
         * Follows configureConviva: with no stored config, a false enableYoubora or a blank
         * accountCode, the reporter slot is left unchanged.
         */
        fun configureYoubora(playerID: Int, reactContext: ReactContext) {
            val config = playerConfigList[playerID]
            config?.also {
                val player = playerFor(playerID)
                val isYouboraEnabled = if (it.hasKey("enableYoubora")) it.getBoolean("enableYoubora") else false
                val youboraConfig = if (it.hasKey("youboraOptions")) it.getMap("youboraOptions") else null
                val youboraMediaConfig = if (it.hasKey("youboraMediaOptions")) it.getMap("youboraMediaOptions") else null
                val youboraCustomDimensionConfig = if (it.hasKey("youboraCustomDimensionsOptions")) it.getMap("youboraCustomDimensionsOptions") else null
                val youboraLoggerLevel = if (it.hasKey("youboraLoggerLevel")) it.getString("youboraLoggerLevel") else null
                val accountCode =
                    if (youboraConfig?.hasKey("accountCode") == true) youboraConfig.getString("accountCode") else null

                if (isYouboraEnabled && !accountCode.isNullOrBlank()) {
                    // The reporter gets the whole youboraOptions map, the player, which may be
                    // null, and the module's current activity, which is null when there is no
                    // module or no activity.
                    val youboraReporter = QPNxgYouboraReporter(youboraConfig, player, reactContext, instance?.currentActivity)
                    // The logger level and the media and custom dimension options are applied
                    // before the reporter is stored; each may be null when its key is absent.
                    youboraReporter.setLoggerLevel(youboraLoggerLevel)
                    youboraReporter.configureYouboraMediaOptions(youboraMediaConfig)
                    youboraReporter.configureCustomDimensionOptions(youboraCustomDimensionConfig)
                    youboraReporterList[playerID] = youboraReporter
                }
            }
        }
    }
}
