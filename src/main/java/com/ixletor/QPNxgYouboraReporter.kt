/*
 * Connects a React Native video player to the Youbora analytics library. The constructor copies
 * account, device and app settings from a bridge map into one Options object. It then builds a
 * Plugin from that object with the React context and optional Activity, and attaches an
 * Exoplayer2Adapter when the player's underlying player is an ExoPlayer 2 instance. Later calls
 * write media fields and custom dimensions into the same Options object, forward playback errors
 * to the plugin, set the Youbora log level, and on a stopping state report the stop and detach the
 * adapter.
 */
package com.ixletor

import android.app.Activity
import android.os.Bundle
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableMapKeySetIterator
import com.facebook.react.bridge.ReadableType
import com.npaw.youbora.lib6.YouboraLog
import com.npaw.youbora.lib6.exoplayer2.Exoplayer2Adapter
import com.npaw.youbora.lib6.plugin.Options
import com.npaw.youbora.lib6.plugin.Plugin
import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.model.PlaybackState

/**
 * Tag given to this class's logger.
 */
internal const val MODULE_NAME = "QPNxgYouboraReporter"

/* Youbora configure constants */
internal const val ACCOUNT_CODE = "accountCode"
/**
 * These keys and the account code key above are looked up by configureYouboraOptions; each key it
 * reads fills one Options field, and a missing key writes false for flags or null for strings.
 */
internal const val IS_OFFLINE = "isOffline"
internal const val USER_NAME = "userName"
internal const val USER_TYPE = "userType"
internal const val ANONYMOUS_USER = "anonymousUser"
internal const val ENABLED = "enabled"
internal const val HTTP_SECURE = "httpSecure"
internal const val PARSE_HLS = "parseHls"
internal const val PARSE_CDN_NAME_HEADER = "parseCdnNameHeader"
internal const val PARSE_CDN_NODE = "parseCdnNode"
internal const val NETWORK_OBFUSCATE_IP = "networkObfuscateIp"
internal const val NETWORK_IP = "networkIP"
internal const val NETWORK_ISP = "networkIsp"
internal const val NETWORK_CONNECTION_TYPE = "networkConnectionType"
internal const val AUTO_DETECT_BACKGROUND = "autoDetectBackground"
internal const val DEVICE_NAME = "deviceName"
internal const val DEVICE_CODE = "deviceCode"
internal const val DEVICE_MODEL = "deviceModel"
internal const val DEVICE_BRAND = "deviceBrand"
internal const val DEVICE_TYPE = "deviceType"
internal const val DEVICE_OS_NAME = "deviceOsName"
internal const val DEVICE_OS_VERSION = "deviceOsVersion"
internal const val APP_NAME = "appName"
internal const val APP_RELEASE_VERSION = "appReleaseVersion"
internal const val HOST = "host"
internal const val FORCE_INIT = "forceInit"
internal const val EXPERIMENT_IDS = "experimentIds"
internal const val PARSE_CDN_NODE_LIST = "parseCdnNodeList"
internal const val SMART_SWITCH_CONFIG_CODE = "smartswitchConfigCode"
internal const val SMART_SWITCH_GROUP_CODE = "smartswitchGroupCode"
internal const val SMART_SWITCH_CONTRACT_CODE = "smartswitchContractCode"
internal const val IS_INFINITY = "isInfinity"

/**
 * Keys read by configureYouboraMediaOptions; the numeric ones are read from the map as doubles.
 */
internal const val CONTENT_TITLE = "contentTitle"
internal const val CONTENT_RESOURCE = "contentResource"
internal const val CONTENT_DURATION = "contentDuration"
internal const val CONTENT_BITRATE = "contentBitrate"
internal const val CONTENT_IS_LIVE = "contentIsLive"
internal const val PROGRAM = "program"
internal const val CONTENT_TRANSACTION_CODE = "contentTransactionCode"
internal const val CONTENT_THROUGHPUT = "contentThroughput"
internal const val CONTENT_RENDITION = "contentRendition"
internal const val CONTENT_CDN = "contentCdn"
internal const val CONTENT_FPS = "contentFps"
internal const val CONTENT_STREAMING_PROTOCOL = "contentStreamingProtocol"
internal const val CONTENT_IS_LIVE_NO_SEEK = "contentIsLiveNoSeek"

/**
 * Key of a nested map whose entries become the content metadata Bundle, followed by the twenty
 * keys read by configureCustomDimensionOptions, each copied as a string into the custom dimension
 * with the same number.
 */
internal const val CONTENT_METADATA = "contentMetadata"
internal const val CUSTOM_DIMENSION_1 = "customDimension1"
internal const val CUSTOM_DIMENSION_2 = "customDimension2"
internal const val CUSTOM_DIMENSION_3 = "customDimension3"
internal const val CUSTOM_DIMENSION_4 = "customDimension4"
internal const val CUSTOM_DIMENSION_5 = "customDimension5"
internal const val CUSTOM_DIMENSION_6 = "customDimension6"
internal const val CUSTOM_DIMENSION_7 = "customDimension7"
internal const val CUSTOM_DIMENSION_8 = "customDimension8"
internal const val CUSTOM_DIMENSION_9 = "customDimension9"
internal const val CUSTOM_DIMENSION_10 = "customDimension10"
internal const val CUSTOM_DIMENSION_11 = "customDimension11"
internal const val CUSTOM_DIMENSION_12 = "customDimension12"
internal const val CUSTOM_DIMENSION_13 = "customDimension13"
internal const val CUSTOM_DIMENSION_14 = "customDimension14"
internal const val CUSTOM_DIMENSION_15 = "customDimension15"
internal const val CUSTOM_DIMENSION_16 = "customDimension16"
internal const val CUSTOM_DIMENSION_17 = "customDimension17"
internal const val CUSTOM_DIMENSION_18 = "customDimension18"
internal const val CUSTOM_DIMENSION_19 = "customDimension19"
internal const val CUSTOM_DIMENSION_20 = "customDimension20"

/**
 * A null options map leaves Options at its defaults; a null player, or one whose raw player is not
 * an ExoPlayer 2 Player, leaves the plugin without an adapter; activity is optional.
 */
class QPNxgYouboraReporter(
  options: ReadableMap?,
  private val player: Player?,
  reactContext: ReactContext,
  activity: Activity?,
) {

    /**
     * The one Options instance passed to Plugin in init. The configure methods write into it field
     * by field, so a later map that lacks a key overwrites that field with its default rather than
     * keeping the earlier value.
     */
    private var youboraOptions : Options = Options()
    /**
     * Holds an adapter only when startYoubora found an ExoPlayer 2 player, and otherwise stays
     * null.
     */
    private var youboraAdapter : Exoplayer2Adapter? = null
    /**
     * Created once in init from youboraOptions; every reporting method reaches Youbora through it
     * and only logs or skips when it is null.
     */
    private var youboraPlayerPlugin : Plugin? = null
    /**
     * Logger tagged with MODULE_NAME, set to a maximum verbose level of WARN and prefixed with
     * call-site info; this class uses it only for debug messages.
     */
    private val logger = FoundationFactory.defaultPlatformFactory().loggerWith{
        this@loggerWith.tag(MODULE_NAME)
        this@loggerWith.maxVerboseLevel(Logger.Level.WARN)
        this@loggerWith.prefixCallSiteInfo(true)
    }

    init {
        // Options must be filled before the Plugin is built, because the next line builds the
        // Plugin from youboraOptions.
        options?.let{configureYouboraOptions(it)}
        youboraPlayerPlugin =   Plugin(youboraOptions, reactContext)
        // The activity is set on the plugin only when one was passed in.
        if(activity != null && youboraPlayerPlugin != null) {
            youboraPlayerPlugin?.activity = activity
        }
        // Adapter setup runs last, after the options and the activity are on the plugin.
        youboraPlayerPlugin?.let { startYoubora() }
    }

    /**
     * Both checks must pass, the raw player being non-null and being an ExoPlayer 2 Player;
     * otherwise only a debug line is logged and no adapter is set.
     */
    private fun startYoubora() {
        if (player?.playerAdapter?.rawPlayer != null &&
            player.playerAdapter.rawPlayer is com.google.android.exoplayer2.Player) {
            // The property is read again through as?, so a value that is not an ExoPlayer 2 Player
            // at this point yields null and skips the assignment instead of throwing.
            val rawPlayer = player.playerAdapter.rawPlayer as? com.google.android.exoplayer2.Player
            if (rawPlayer != null) {
                youboraAdapter = Exoplayer2Adapter(rawPlayer)
                youboraPlayerPlugin?.adapter = youboraAdapter
                logger.debug { "Youbora Adapter is set" }
            }
        } else {
            logger.debug { "Youbora Adapter is not set" }
        }
    }

  /**
   * Every field here is written on each call. A present key copies its value. An absent key writes
   * false for flags, null for strings and an empty list for the CDN node list. For example, a map
   * holding only accountCode and enabled=true leaves offline, httpSecure and parseCdnNode false
   * and username null.
   */
  private fun configureYouboraOptions(options: ReadableMap?) {
      if (options == null) {
          return
      }
      youboraOptions.accountCode = if (options.hasKey(ACCOUNT_CODE)) options.getString(ACCOUNT_CODE) else null
      youboraOptions.offline = if (options.hasKey(IS_OFFLINE)) options.getBoolean(IS_OFFLINE) else false
      youboraOptions.username = if (options.hasKey(USER_NAME)) options.getString(USER_NAME) else null
      youboraOptions.userType = if (options.hasKey(USER_TYPE)) options.getString(USER_TYPE) else null
      youboraOptions.enabled = if (options.hasKey(ENABLED)) options.getBoolean(ENABLED) else false
      youboraOptions.httpSecure = if (options.hasKey(HTTP_SECURE)) options.getBoolean(HTTP_SECURE) else false
      // The parseHls key is stored in the parseManifest field.
      youboraOptions.parseManifest = if (options.hasKey(PARSE_HLS)) options.getBoolean(PARSE_HLS) else false
      youboraOptions.parseCdnNameHeader = if (options.hasKey(PARSE_CDN_NAME_HEADER)) options.getString(PARSE_CDN_NAME_HEADER) else null
      youboraOptions.parseCdnNode = if (options.hasKey(PARSE_CDN_NODE)) options.getBoolean(PARSE_CDN_NODE) else false
      youboraOptions.networkIP = if (options.hasKey(NETWORK_IP)) options.getString(NETWORK_IP) else null
      youboraOptions.networkIsp = if (options.hasKey(NETWORK_ISP)) options.getString(NETWORK_ISP) else null
      youboraOptions.networkConnectionType = if (options.hasKey(NETWORK_CONNECTION_TYPE)) options.getString(NETWORK_CONNECTION_TYPE) else null
      youboraOptions.autoDetectBackground = if (options.hasKey(AUTO_DETECT_BACKGROUND)) options.getBoolean(AUTO_DETECT_BACKGROUND) else false
      youboraOptions.deviceCode = if (options.hasKey(DEVICE_CODE)) options.getString(DEVICE_CODE) else null
      youboraOptions.deviceModel = if (options.hasKey(DEVICE_MODEL)) options.getString(DEVICE_MODEL) else null
      youboraOptions.deviceBrand = if (options.hasKey(DEVICE_BRAND)) options.getString(DEVICE_BRAND) else null
      youboraOptions.deviceType = if (options.hasKey(DEVICE_TYPE)) options.getString(DEVICE_TYPE) else null
      youboraOptions.deviceOsName = if (options.hasKey(DEVICE_OS_NAME)) options.getString(DEVICE_OS_NAME) else null
      youboraOptions.deviceOsVersion = if (options.hasKey(DEVICE_OS_VERSION)) options.getString(DEVICE_OS_VERSION) else null
      youboraOptions.appName = if (options.hasKey(APP_NAME)) options.getString(APP_NAME) else null
      youboraOptions.appReleaseVersion = if (options.hasKey(APP_RELEASE_VERSION)) options.getString(APP_RELEASE_VERSION) else null
      youboraOptions.forceInit = if (options.hasKey(FORCE_INIT)) options.getBoolean(FORCE_INIT) else false
      youboraOptions.smartSwitchConfigCode = if (options.hasKey(SMART_SWITCH_CONFIG_CODE)) options.getString(SMART_SWITCH_CONFIG_CODE) else null
      youboraOptions.smartSwitchGroupCode = if (options.hasKey(SMART_SWITCH_GROUP_CODE)) options.getString(
          SMART_SWITCH_GROUP_CODE
      ) else null
      youboraOptions.smartSwitchContractCode = if (options.hasKey(SMART_SWITCH_CONTRACT_CODE)) options.getString(
          SMART_SWITCH_CONTRACT_CODE
      ) else null
      // toArrayList drops entries that are not strings or are null.
      youboraOptions.parseCdnNodeList = if (options.hasKey(PARSE_CDN_NODE_LIST)) toArrayList(options.getArray(
          PARSE_CDN_NODE_LIST
      )) else ArrayList()
  }

    /**
     * A null map changes nothing. An absent key writes null, except contentIsLiveNoSeek, which
     * falls back to false, and contentMetadata, which keeps its previous Bundle.
     */
    fun configureYouboraMediaOptions(options: ReadableMap?) {
        if (options == null) {
            return
        }
        youboraOptions.contentTitle = if (options.hasKey(CONTENT_TITLE)) options.getString(CONTENT_TITLE) else null
        youboraOptions.contentResource = if (options.hasKey(CONTENT_RESOURCE)) options.getString(CONTENT_RESOURCE) else null
        youboraOptions.contentDuration = if (options.hasKey(CONTENT_DURATION)) options.getDouble(CONTENT_DURATION) else null
        // Bitrate is read as a double and truncated toward zero by toLong, so 1500000.9 becomes
        // 1500000; throughput below follows the same rule.
        youboraOptions.contentBitrate = if (options.hasKey(CONTENT_BITRATE)) options.getDouble(
            CONTENT_BITRATE
        ).toLong() else null
        youboraOptions.contentIsLive = if (options.hasKey(CONTENT_IS_LIVE)) options.getBoolean(CONTENT_IS_LIVE) else null
        youboraOptions.program = if (options.hasKey(PROGRAM)) options.getString(PROGRAM) else null
        youboraOptions.contentTransactionCode = if (options.hasKey(CONTENT_TRANSACTION_CODE)) options.getString(
            CONTENT_TRANSACTION_CODE
        ) else null
        youboraOptions.contentThroughput = if (options.hasKey(CONTENT_THROUGHPUT)) options.getDouble(
            CONTENT_THROUGHPUT
        ).toLong() else null
        youboraOptions.contentRendition = if (options.hasKey(CONTENT_RENDITION)) options.getString(
            CONTENT_RENDITION
        ) else null
        youboraOptions.contentCdn = if (options.hasKey(CONTENT_CDN)) options.getString(CONTENT_CDN) else null
        youboraOptions.contentFps = if (options.hasKey(CONTENT_FPS)) options.getDouble(CONTENT_FPS) else null
        youboraOptions.contentStreamingProtocol = if (options.hasKey(CONTENT_STREAMING_PROTOCOL)) options.getString(
            CONTENT_STREAMING_PROTOCOL
        ) else null
        youboraOptions.contentIsLiveNoSeek =
            if (options.hasKey(CONTENT_IS_LIVE_NO_SEEK)) options.getBoolean(CONTENT_IS_LIVE_NO_SEEK) else false
        // Each metadata value is read with getString and stored under the same key in a new
        // Bundle, so keys from an earlier call that are missing now do not carry over. Without
        // this key the existing contentMetadata is left as it is.
        val contentMetadataMap: ReadableMap? = if (options.hasKey(CONTENT_METADATA)) options.getMap(CONTENT_METADATA) else null
        if (contentMetadataMap != null) {
            val bundle:Bundle= Bundle()
            val iterator: ReadableMapKeySetIterator = contentMetadataMap.keySetIterator()
            while (iterator.hasNextKey()) {
                val key = iterator.nextKey()
                bundle.putString(key, contentMetadataMap.getString(key))
            }
            youboraOptions.contentMetadata = bundle
        }
    }

    /**
     * Each absent key clears its dimension to null, so a call holding only customDimension1 also
     * clears any of dimensions 2 to 20 set earlier; a null map changes nothing.
     */
    fun configureCustomDimensionOptions(options: ReadableMap?) {
        if (options == null) {
            return
        }
        youboraOptions.contentCustomDimension1 = if (options.hasKey(CUSTOM_DIMENSION_1)) options.getString(CUSTOM_DIMENSION_1) else null
        youboraOptions.contentCustomDimension2 = if (options.hasKey(CUSTOM_DIMENSION_2)) options.getString(CUSTOM_DIMENSION_2) else null
        youboraOptions.contentCustomDimension3 = if (options.hasKey(CUSTOM_DIMENSION_3)) options.getString(CUSTOM_DIMENSION_3) else null
        youboraOptions.contentCustomDimension4 = if (options.hasKey(CUSTOM_DIMENSION_4)) options.getString(CUSTOM_DIMENSION_4) else null
        youboraOptions.contentCustomDimension5 = if (options.hasKey(CUSTOM_DIMENSION_5)) options.getString(CUSTOM_DIMENSION_5) else null
        youboraOptions.contentCustomDimension6 = if (options.hasKey(CUSTOM_DIMENSION_6)) options.getString(CUSTOM_DIMENSION_6) else null
        youboraOptions.contentCustomDimension7 = if (options.hasKey(CUSTOM_DIMENSION_7)) options.getString(CUSTOM_DIMENSION_7) else null
        youboraOptions.contentCustomDimension8 = if (options.hasKey(CUSTOM_DIMENSION_8)) options.getString(CUSTOM_DIMENSION_8) else null
        youboraOptions.contentCustomDimension9 = if (options.hasKey(CUSTOM_DIMENSION_9)) options.getString(CUSTOM_DIMENSION_9) else null
        youboraOptions.contentCustomDimension10 = if (options.hasKey(CUSTOM_DIMENSION_10)) options.getString(CUSTOM_DIMENSION_10) else null
        youboraOptions.contentCustomDimension11 = if (options.hasKey(CUSTOM_DIMENSION_11)) options.getString(CUSTOM_DIMENSION_11) else null
        youboraOptions.contentCustomDimension12 = if (options.hasKey(CUSTOM_DIMENSION_12)) options.getString(CUSTOM_DIMENSION_12) else null
        youboraOptions.contentCustomDimension13 = if (options.hasKey(CUSTOM_DIMENSION_13)) options.getString(CUSTOM_DIMENSION_13) else null
        youboraOptions.contentCustomDimension14 = if (options.hasKey(CUSTOM_DIMENSION_14)) options.getString(CUSTOM_DIMENSION_14) else null
        youboraOptions.contentCustomDimension15 = if (options.hasKey(CUSTOM_DIMENSION_15)) options.getString(CUSTOM_DIMENSION_15) else null
        youboraOptions.contentCustomDimension16 = if (options.hasKey(CUSTOM_DIMENSION_16)) options.getString(CUSTOM_DIMENSION_16) else null
        youboraOptions.contentCustomDimension17 = if (options.hasKey(CUSTOM_DIMENSION_17)) options.getString(CUSTOM_DIMENSION_17) else null
        youboraOptions.contentCustomDimension18 = if (options.hasKey(CUSTOM_DIMENSION_18)) options.getString(CUSTOM_DIMENSION_18) else null
        youboraOptions.contentCustomDimension19 = if (options.hasKey(CUSTOM_DIMENSION_19)) options.getString(CUSTOM_DIMENSION_19) else null
        youboraOptions.contentCustomDimension20 = if (options.hasKey(CUSTOM_DIMENSION_20)) options.getString(CUSTOM_DIMENSION_20) else null
    }

    /**
     * Forwards the message, the code converted to a string (404 becomes "404") and the context
     * description to the plugin; with no plugin only a debug line is logged.
     */
    fun setYouboraPlaybackError(error:Error) {
        youboraPlayerPlugin?.let {
            it.fireError(
                error.errorMessage,
                error.errorCode.toString(),
                error.contextDescription
            )
        } ?: run {
            logger.debug { "YouboraPlugin is not set for reporting error" }
        }
    }

    /**
     * Sets the level through YouboraLog itself rather than through this instance's plugin. "se"
     * and "debug" both select DEBUG, and null or any other name leaves the current level
     * unchanged.
     */
    fun setLoggerLevel(loggerLevel: String?) {
        when (loggerLevel) {
            "notice" -> YouboraLog.setDebugLevel(YouboraLog.Level.NOTICE)
            "silent" -> YouboraLog.setDebugLevel(YouboraLog.Level.SILENT)
            "se" -> YouboraLog.setDebugLevel(YouboraLog.Level.DEBUG)
            "debug" -> YouboraLog.setDebugLevel(YouboraLog.Level.DEBUG)
            "error" -> YouboraLog.setDebugLevel(YouboraLog.Level.ERROR)
            "verbose" -> YouboraLog.setDebugLevel(YouboraLog.Level.VERBOSE)
            "warning" -> YouboraLog.setDebugLevel(YouboraLog.Level.WARNING)
            else -> {}
        }
    }

    /**
     * Only STOPPING is acted on, and every other state is ignored. The stop is fired before the
     * adapter is removed, so it is sent while the adapter is still attached.
     */
    fun onStateChange(playbackState: PlaybackState) {
        if (playbackState == PlaybackState.STOPPING) {
            youboraPlayerPlugin?.fireStop()
            youboraPlayerPlugin?.removeAdapter()
        }
    }

    /**
     * Copies the string entries in order and skips other types and nulls, so ["a", 3, null, "b"]
     * gives ["a", "b"], and a null array gives an empty list.
     */
    fun toArrayList(readableArray: ReadableArray?): java.util.ArrayList<String> {
        val arrayList: java.util.ArrayList<String> = java.util.ArrayList<String>()
        if (readableArray != null) {
            val size = readableArray.size()
            for (i in 0 until size) {
                if (readableArray.getType(i) == ReadableType.String && readableArray.getString(i) != null) {
                    arrayList.add(readableArray.getString(i)!!)
                }
            }
        }
        return arrayList
    }
}
