/*
 * Translates between React Native bridge maps and the VSTB7 player. Player state, progress,
 * errors, track variants and cue points go out to JS as WritableMap objects, and JS config maps
 * come in and are parsed into PlayerBuilder, PlaybackProperties, TrackVariantInfo and
 * KeyFrameMetaData values. playerBuilderFrom drives the inbound path and passes the nested
 * playbackProperties and keyframe maps to their own parsers. composedPlayerFor takes an already
 * built Player and wraps it in a ComposablePlayer that carries bookmark tasks plus either
 * heartbeat or stream concurrency tasks, and it needs PlatformAuthorizer to be set up first.
 */
@file:JvmName("PlaybackConversionUtils")
@file:Suppress("TooManyFunctions")

package com.ixletor.playback

import android.graphics.Bitmap
import android.util.Base64
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.ixletor.platformClientFrom
import com.ixletor.playback.model.KeyFrameMetaData
import com.ixletor.toErrorJS
import com.ixletor.vstb7.bookmarks.BookmarksServiceFactory
import com.ixletor.vstb7.bookmarks.DEFAULT_BOOKMARK_SYNC_INTERVAL_MILLIS
import com.ixletor.vstb7.bookmarks.configureBookmarksTasks
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.heartbeat.HeartbeatFactory
import com.ixletor.vstb7.heartbeat.model.HeartbeatConfiguration
import com.ixletor.vstb7.platform.PlatformAuthorizer
import com.ixletor.vstb7.player.ComposablePlayer
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.PlayerBuilder
import com.ixletor.vstb7.player.composablePlayerWith
import com.ixletor.vstb7.player.model.BufferingState
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.player.model.PlaybackProperties
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.SeekingState
import com.ixletor.vstb7.player.model.TrackVariantInfo
import com.ixletor.vstb7.player.preview.ThumbnailPreviewConfig
import com.ixletor.vstb7.streamconcurrency.StreamConcurrencyServiceFactory
import com.ixletor.vstb7.streamconcurrency.configureStreamConcurrencyTasks
import java.io.ByteArrayOutputStream
import java.util.Locale

// Utility functions to deal with objects conversions.

// Keys
const val PLAYER_ARG_MEDIA_URL = "mediaURL"
/**
 * Top-level keys of the player config map read by playerBuilderFrom; mediaURL and mediaType are
 * required there, and the DRM and download keys are optional.
 */
const val PLAYER_ARG_MEDIA_NAME = "mediaName"
const val PLAYER_ARG_MEDIA_TYPE = "mediaType"
const val PLAYER_ARG_DRM_TYPE = "drmType"
const val PLAYER_ARG_DRM_LICENSE_URL = "drmLicenseURL"
const val PLAYER_ARG_AD_URL = "adURL"
/**
 * The live start and end times are read from inside the heartbeatConfig map, not from the
 * top-level player config.
 */
const val PLAYER_LIVE_START_TIME = "liveStartTime"
const val PLAYER_LIVE_END_TIME = "liveEndTime"
const val PLAYER_ARG_ISLIVE = "isLive"
const val PLAYER_ARG_VIEWERID = "viewerId"
const val PLAYER_ARG_DELIVERY_TYPE = "deliveryType"
const val PLAYER_ARG_DOWNLOAD_ID = "downloadID"
/**
 * Names a nested map whose own keys are the KEY_FRAME_* constants below; keyframeMetaDataFrom
 * parses it.
 */
const val PLAYER_KEY_FRAME = "keyframe"
const val KEY_FRAME_FREQUENCY = "frequency"
const val KEY_FRAME_COLUMNS = "columns"
const val KEY_FRAME_ROWS = "rows"
const val KEY_FRAME_WIDTH = "width"
const val KEY_FRAME_HEIGHT = "height"
/**
 * This key holds the string that keyframeMetaDataFrom stores as keyFrameUrl.
 */
const val KEY_FRAME_NAME = "name"
/**
 * Names a nested map that playbackPropertiesFrom parses.
 */
const val PLAYER_ARG_PLAY_BACK_PROPERTIES = "playbackProperties"

const val PLAYER_ARG_CONVIVA_ENABLED = "isConvivaEnabled"
const val PLAYER_ARG_CONVIVA_CUSTOMER_KEY = "convivaCustomerKey"
const val PLAYER_ARG_CONVIVA_GATEWAY_URL = "convivaGatewayURL"
const val PLAYER_ARG_CONVIVA_OPTIONS = "convivaOptions"

const val PLAYER_ARG_ENABLE_YOUBORA = "enableYoubora"
const val PLAYER_ARG_YOUBORA_OPTIONS = "youboraOptions"
const val PLAYER_ARG_YOUBORA_MEDIA_OPTIONS = "youboraMediaOptions"
const val PLAYER_ARG_YOUBORA_CUSTOM_DIMENSION_OPTIONS = "youboraCustomDimensionsOptions"
const val PLAYER_ARG_YOUBORA_LOGGER_LEVEL = "youboraLoggerLevel"

/**
 * Names a nested map whose keys are the PLAYER_BOOKMARK_KEY_* constants, and composedPlayerFor
 * reads them.
 */
const val PLAYER_ARG_BOOKMARK_CONFIG = "bookmarkConfig"
const val PLAYER_BOOKMARK_KEY_SYNC_INTERVAL_MS = "bookmarkSyncIntervalMs"
const val PLAYER_BOOKMARK_KEY_DELETE_THRESHOLD = "bookmarkDeleteThreshold"
const val PLAYER_BOOKMARK_KEY_ENDPOINT = "bookmarkServiceEndpoint"
const val PLAYER_BOOKMARK_KEY_SEASON_ID = "seasonId"
const val PLAYER_BOOKMARK_KEY_EPISODE_ID = "episodeId"
const val PLAYER_BOOKMARK_KEY_ASSET_ID = "bookmarkAssetID"

const val PLAYER_ARG_STREAM_CONCURRENCY_CONFIG = "streamConcurrencyConfig"
const val PLAYER_STREAM_CONCURRENCY_KEY_SYNC_INTERVAL_MS = "streamConcurrencySyncIntervalMs"
const val PLAYER_STREAM_CONCURRENCY_KEY_ENDPOINT =
    "streamConcurrencyServiceEndpoint"
/**
 * Holds the same string as PLAYER_HEARTBEAT_KEY_PLATFORM_CLIENT, so either nested config uses one
 * key name for its platform client map.
 */
const val PLAYER_STREAM_CONCURRENCY_KEY_PLATFORM_CLIENT = "platformClient"

const val PLAYER_HEARTBEAT_KEY_SYNC_INTERVAL_MS = "heartbeatSyncIntervalMs"
const val PLAYER_HEARTBEAT_KEY_ENDPOINT = "heartbeatServiceEndpoint"
const val PLAYER_HEARTBEAT_KEY_PLATFORM_CLIENT = "platformClient"
const val PLAYER_ARG_HEARTBEAT_CONFIG = "heartbeatConfig"

/**
 * A top-level boolean that picks the heartbeat branch over the stream concurrency branch in
 * composedPlayerFor.
 */
const val PLAYER_ARG_ENABLE_HEARTBEAT = "enableHeartbeatService"
/**
 * Both this key and the heartbeat token are read inside heartbeatConfig, and both are required
 * there.
 */
const val PLAYER_CONTENT_ID = "contentId"
const val PLAYER_HEARTBEAT_TOKEN = "heartbeatToken"

/**
 * Key of the single entry in the map that toCuePointJS builds.
 */
private const val IMA_CUE_POINT = "cuePoint"

// --------------------------------------------------------------------------------------------
// Public
// --------------------------------------------------------------------------------------------

// Player.Info -> JS
// --------------------------------------------------------------------------------------------

/**
 * Converts a [TrackVariantInfo] instance into a JS [WritableMap].
 *
 * The returned map is empty.
 */
fun toVariantInfoJS(variantInfo: TrackVariantInfo?): WritableMap {
    return Arguments.createMap()
}

/**
 * Converts [currentTimeInWindowMillis] and [currentWindowDurationMillis] values
 * into the following JS [WritableMap].
 *
 * {
 *     currentPosition: Int,
 *     duration: Int
 * }
 * `currentPosition` is the playhead position in the current window, and `duration`
 * contains the current window's total duration in milliseconds.
 */
@Suppress("MagicNumber")
fun toProgressUpdateJS(
    currentTimeInWindowMillis: Long,
    currentWindowDurationMillis: Long
): WritableMap {
    val progressUpdate = Arguments.createMap()
    // Both values are narrowed from Long to Int before they are handed over to JS.
    progressUpdate.putInt("currentPosition", currentTimeInWindowMillis.toInt())
    // Long.toInt keeps only the low 32 bits, so a value above Int.MAX_VALUE ms (about 24.8 days)
    // would reach JS wrapped to a negative number.
    progressUpdate.putInt("duration", currentWindowDurationMillis.toInt())
    return progressUpdate
}

/**
 * Converts a [com.ixletor.vstb7.player.model.PlaybackState],
 * [com.ixletor.vstb7.player.model.BufferingState]
 * and [com.ixletor.vstb7.player.model.SeekingState] values into the following JS [WritableMap].
 *
 * {
 *     playbackState: @[com.ixletor.vstb7.player.model.PlaybackState]
 *     bufferingState: @[com.ixletor.vstb7.player.model.BufferingState]
 *     seekingState: @[com.ixletor.vstb7.player.model.SeekingState]
 * }
 */
fun toPlaybackStateJS(
    playbackState: PlaybackState,
    bufferingState: BufferingState,
    seekingState: SeekingState
): WritableMap {
    val playbackStateMap = Arguments.createMap()
    // Enum constant names are sent as strings, so JS has to compare against the exact Kotlin
    // names, and renaming a constant changes what JS receives.
    playbackStateMap.putString("playbackState", playbackState.name)
    playbackStateMap.putString("bufferingState", bufferingState.name)
    playbackStateMap.putString("seekingState", seekingState.name)
    return playbackStateMap
}

/**
 * Converts an [com.ixletor.vstb7.error.Error] into the following JS [WritableMap].
 *
 * {
 *     error: @[com.ixletor.vstb7.error.Error]
 * }
 */
fun toPlayerErrorJS(error: Error): WritableMap {
    val playbackErrorMap = Arguments.createMap()
    // The converted error is nested under "error" instead of being returned as the top-level map.
    playbackErrorMap.putMap("error", toErrorJS(error))
    return playbackErrorMap
}

/**
 * Converts a [TrackVariantInfo] into the following JS [WritableMap].
 *
 * {
 *  languageCode: String,
 *  mimeType: String,
 *  displayName: String,
 *  type: @[TrackVariantInfo.Type]
 * }
 */
fun toTrackVariantInfoJS(variantInfo: TrackVariantInfo): WritableMap {
    val trackVariantInfoMap = Arguments.createMap()
    trackVariantInfoMap.putString("languageCode", variantInfo.languageCode)
    trackVariantInfoMap.putString("mimeType", variantInfo.mimeType)
    trackVariantInfoMap.putString("type", variantInfo.type.name)
    // The language is shown in its own language; for example, the code "de" gives "deutsch" here,
    // which capitalize turns into "Deutsch".
    val locale = Locale(variantInfo.languageCode)
    val displayName = locale.getDisplayLanguage(locale).capitalize()
    // displayName is for output only, and trackVariantInfoFrom does not read it back.
    trackVariantInfoMap.putString("displayName", displayName)

    return trackVariantInfoMap
}

// Player.Listener -> JS
// --------------------------------------------------------------------------------------------

/**
 * Converts a cue point into a JS [WritableMap] with the following properties.
 *
 * ```
 * cuePoint: Double
 * ```
 */
fun toCuePointJS(item: Long): WritableMap {
    val adsCueJS = Arguments.createMap()
    // The cue point goes to JS as a Double because the bridge map has no long type; values above
    // 2^53 would lose precision.
    adsCueJS.putDouble(IMA_CUE_POINT, item.toDouble())
    return adsCueJS
}


// --------------------------------------------------------------------------------------------
// Public
// --------------------------------------------------------------------------------------------

// JS -> Player.Config
// --------------------------------------------------------------------------------------------

/**
 * Converts an `TrackVariantInfo` JS [ReadableMap] instance into a [TrackVariantInfo] instance.
 *
 * The JS `variantInfoJS` must already have been validated.
 */
fun trackVariantInfoFrom(variantInfoJS: ReadableMap): TrackVariantInfo {
    // requireNotNull throws IllegalArgumentException for a null string, and Type.valueOf throws
    // the same exception for a name that is not a Type constant, so the map must carry the exact
    // enum name that toTrackVariantInfoJS writes.
    val builder = TrackVariantInfo.Builder().languageCode(requireNotNull(variantInfoJS.getString("languageCode")))
        .mimeType(requireNotNull(variantInfoJS.getString("mimeType")))
        .type(TrackVariantInfo.Type.valueOf(requireNotNull(variantInfoJS.getString("type"))))
    return builder.build()
}

/**
 * Converts an `playbackProperties` JS [ReadableMap] instance into a [PlaybackProperties] instance.
 *
 * The JS `playbackProperties` must already have been validated.
 */
fun playbackPropertiesFrom(playbackPropertiesJS: ReadableMap): PlaybackProperties {
    // The four branches exist because PlaybackProperties takes autoPlayOnLoad and
    // initialStartTimeMs as constructor arguments, so a missing key must be left out of the call
    // for that field to keep its constructor default.
    val playbackProperties = if (playbackPropertiesJS.hasKey("initialStartTimeMillis") && playbackPropertiesJS.hasKey(
            "autoPlayOnLoad"
        )
    ) {
        // JS numbers arrive as doubles and are truncated toward zero; for example, 1500.9 becomes
        // 1500 ms.
        val initialStartTimeMillis =
            playbackPropertiesJS.getDouble("initialStartTimeMillis").toLong()
        val autoPlayOnLoad = playbackPropertiesJS.getBoolean("autoPlayOnLoad")
        PlaybackProperties(
            autoPlayOnLoad = autoPlayOnLoad,
            initialStartTimeMs = initialStartTimeMillis
        )
    } else if (playbackPropertiesJS.hasKey("autoPlayOnLoad")) {
        val autoPlayOnLoad = playbackPropertiesJS.getBoolean("autoPlayOnLoad")
        PlaybackProperties(
            autoPlayOnLoad = autoPlayOnLoad
        )
    } else if (playbackPropertiesJS.hasKey("initialStartTimeMillis")) {
        val initialStartTimeMillis =
            playbackPropertiesJS.getDouble("initialStartTimeMillis").toLong()
        PlaybackProperties(
            initialStartTimeMs = initialStartTimeMillis
        )
    } else {
        PlaybackProperties()
    }

    // The buffer settings are mutable fields set after construction; each absent key leaves that
    // field at the value PlaybackProperties already holds.
    if (playbackPropertiesJS.hasKey("preferredBufferDurationAfterRebufferMs")) {
        playbackProperties.preferredBufferDurationAfterRebufferMs =
            playbackPropertiesJS.getInt("preferredBufferDurationAfterRebufferMs")
    }
    if (playbackPropertiesJS.hasKey("preferredInitialBufferDurationMs")) {
        playbackProperties.preferredInitialBufferDurationMs =
            playbackPropertiesJS.getInt("preferredInitialBufferDurationMs")
    }
    if (playbackPropertiesJS.hasKey("preferredMaxBufferDurationMs")) {
        playbackProperties.preferredMaxBufferDurationMs =
            playbackPropertiesJS.getInt("preferredMaxBufferDurationMs")
    }
    if (playbackPropertiesJS.hasKey("preferredMinBufferDurationMs")) {
        playbackProperties.preferredMinBufferDurationMs =
            playbackPropertiesJS.getInt("preferredMinBufferDurationMs")
    }
    if (playbackPropertiesJS.hasKey("preferredMinLoadableRetryCountMs")) {
        playbackProperties.preferredMinLoadableRetryCountMs =
            playbackPropertiesJS.getInt("preferredMinLoadableRetryCountMs")
    }
    return playbackProperties
}


/**
 * Converts an `PlayerConfig` JS [ReadableMap] instance into a [PlayerBuilder] instance.
 *
 * The JS `playerConfig` must already have been validated.
 */
fun playerBuilderFrom(
    playerConfigJS: ReadableMap
): PlayerBuilder {
    // Both of these are required: a null value throws IllegalArgumentException, and an unknown
    // media type name fails in MediaType.valueOf below.
    val mediaURL = requireNotNull(playerConfigJS.getString(PLAYER_ARG_MEDIA_URL))
    val mediaType = requireNotNull(playerConfigJS.getString(PLAYER_ARG_MEDIA_TYPE))
    val drmLicenseUrl = playerConfigJS.getString(PLAYER_ARG_DRM_LICENSE_URL)
    val drmType: String? = playerConfigJS.getString(PLAYER_ARG_DRM_TYPE)
    val downloadID = if (playerConfigJS.hasKey(PLAYER_ARG_DOWNLOAD_ID)) playerConfigJS.getString(
        PLAYER_ARG_DOWNLOAD_ID
    ) else null
    val builder = PlayerBuilder()
    builder.mediaURL(mediaURL)
    builder.mediaType(MediaType.valueOf(mediaType))
    // A missing license URL is passed as an empty string, and a missing DRM type selects
    // DRMScheme.NONE, so clear content needs neither key.
    builder.drmLicenseURL(drmLicenseUrl ?: "")
    builder.drmScheme(if (drmType != null) DRMScheme.valueOf(drmType) else DRMScheme.NONE)
    downloadID?.let { builder.downloadID(it) }
    // The map is only parsed when the key is present and its value is non-null; otherwise the
    // builder keeps whatever playback properties it starts with.
    if (playerConfigJS.hasKey(PLAYER_ARG_PLAY_BACK_PROPERTIES) && playerConfigJS.getMap(
            PLAYER_ARG_PLAY_BACK_PROPERTIES
        ) != null
    ) {
        playerConfigJS.getMap(PLAYER_ARG_PLAY_BACK_PROPERTIES)
            ?.let { builder.playbackProperties(playbackPropertiesFrom(it)) }
    }
    // A missing keyframe key, or one holding null, skips thumbnail preview setup altogether.
    val keyframeMetaData = if (playerConfigJS.hasKey(PLAYER_KEY_FRAME)) playerConfigJS.getMap(
        PLAYER_KEY_FRAME
    )?.let { keyframeMetaDataFrom(it) } else null
    keyframeMetaData?.let {
        // frequency is multiplied by 1000 to get keyframeDurationMs; for example, a frequency of
        // 10 gives 10000 ms per keyframe.
        builder.thumbnailPreviewProperties(
            it.keyFrameUrl,
            null,
            ThumbnailPreviewConfig(
                noOfColumns = it.noOfColumns,
                noOfRows = it.noOfRows,
                thumbnailHeight = it.thumbnailHeight,
                thumbnailWidth = it.thumbnailWidth,
                keyframeDurationMs = it.frequency * 1000
            )
        )
    }
    // The builder is returned unbuilt, so callers can still change it before building the Player.
    return builder
}


/**
 * Converts a `keyframe` JS [ReadableMap] instance into a [KeyFrameMetaData] instance.
 *
 * The JS `keyframe` must already have been validated.
 */
fun keyframeMetaDataFrom(keyframeMetaJS: ReadableMap) = KeyFrameMetaData(
    keyFrameUrl = requireNotNull(keyframeMetaJS.getString(KEY_FRAME_NAME)),
    noOfColumns = keyframeMetaJS.getInt(KEY_FRAME_COLUMNS),
    noOfRows = keyframeMetaJS.getInt(KEY_FRAME_ROWS),
    thumbnailHeight = keyframeMetaJS.getInt(KEY_FRAME_HEIGHT),
    thumbnailWidth = keyframeMetaJS.getInt(KEY_FRAME_WIDTH),
    frequency = keyframeMetaJS.getDouble(
        KEY_FRAME_FREQUENCY,
    ).toLong()
)

/**
 * Convert [Bitmap] into base64 [String]
 */
fun convertBitmapToBase64(bitmap: Bitmap): String? {
    try {
        val stream = ByteArrayOutputStream()
        // Android ignores the quality argument for lossless formats such as PNG, so 100 has no
        // effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        val byteArr = stream.toByteArray()
        // Base64.DEFAULT wraps the output with line breaks, so the JS side receives a multi-line
        // string.
        return Base64.encodeToString(byteArr, Base64.DEFAULT)
    } catch (e: Exception) {
        // Any failure while compressing or encoding returns null instead of an exception, so
        // callers must handle a null result.
        return null
    }
}

/**
 * Checks if the Player config contains a bookmark service configuration.
 *
 * @param playerConfigJS params from the React Native side.
 */
fun hasBookmarkConfig(playerConfigJS: ReadableMap): Boolean =
    playerConfigJS.hasKey(PLAYER_ARG_BOOKMARK_CONFIG)


/**
 * Checks if the Player config contains a stream concurrency service configuration.
 *
 * @param playerConfigJS params from the React Native side.
 */
fun hasStreamConcurrencyConfig(playerConfigJS: ReadableMap): Boolean =
    playerConfigJS.hasKey(PLAYER_ARG_STREAM_CONCURRENCY_CONFIG)

/**
 *
 * Checks if the Player config contains a heartbeat service configuration.
 *
 * @param playerConfigJS params from the React Native side.
 */
fun hasHeartbeatConfig(playerConfigJS: ReadableMap): Boolean =
    playerConfigJS.hasKey(PLAYER_ARG_HEARTBEAT_CONFIG)


/**
 *
 * Checks if the Player config enables the heartbeat service.
 *
 * @param playerConfigJS params from the React Native side.
 */
fun hasEnabledHeartbeatService(playerConfigJS: ReadableMap): Boolean {
    // A missing key means disabled, which sends composedPlayerFor down the stream concurrency
    // branch.
    if (playerConfigJS.hasKey(PLAYER_ARG_ENABLE_HEARTBEAT)) {
        return playerConfigJS.getBoolean(PLAYER_ARG_ENABLE_HEARTBEAT)

    }
    return false


}


/**
 * Setup **VSTB7 Service tasks**:
 *
 *  - bookmarks
 *  - heartbeat or stream concurrency
 *
 * @param playerConfigJS params from the React Native side.
 * @return A [ComposablePlayer] wrapping around [player] and the configured tasks,
 *              or `null` if no tasks were configured.
 */
fun composedPlayerFor(playerConfigJS: ReadableMap, player: Player): ComposablePlayer? {
    // The authorizer is checked before the configs, so an unconfigured PlatformAuthorizer throws
    // even when the player config asks for no service tasks.
    val platformAuthorizer = PlatformAuthorizer.getInstance()
        ?: throw IllegalArgumentException("PlatformAuthorizer not configure yet")

    // Returns null only when none of the three config keys is present. If any of them is present,
    // a ComposablePlayer is returned even if its nested map ends up adding no tasks.
    if (!hasBookmarkConfig(playerConfigJS) && !hasStreamConcurrencyConfig(playerConfigJS) && !hasHeartbeatConfig(
            playerConfigJS
        )
    ) return null
    // One composable player receives the bookmark tasks and the heartbeat or stream concurrency
    // tasks, and it is the value returned.
    val composablePlayer = composablePlayerWith(player)

    // Setup ComposablePlayer Tasks
    val bookMarkConfig =
        playerConfigJS.getMap(PLAYER_ARG_BOOKMARK_CONFIG)
    // A missing bookmark config map skips this whole block. When the map is present, a null
    // endpoint or asset ID throws IllegalArgumentException.
    bookMarkConfig?.let {
        val bookmarkServiceEndPoint =
            it.getString(PLAYER_BOOKMARK_KEY_ENDPOINT)
                ?: throw IllegalArgumentException("Invalid bookmark endpoint")
        val bookmarkAssetId = it.getString(PLAYER_BOOKMARK_KEY_ASSET_ID)
            ?: throw IllegalArgumentException("Invalid bookmark Asset ID")
        var bookmarkServiceSyncInterval =
            it.getInt(PLAYER_BOOKMARK_KEY_SYNC_INTERVAL_MS).toLong()
        // A zero or negative interval falls back to the default of 10000 ms.
        if (bookmarkServiceSyncInterval <= 0) {
            bookmarkServiceSyncInterval = DEFAULT_BOOKMARK_SYNC_INTERVAL_MILLIS
        }
        var bookmarkDeleteThreshold =
            it.getDouble(PLAYER_BOOKMARK_KEY_DELETE_THRESHOLD).toFloat()
        // The delete threshold must lie in 0..1, and any value outside that range becomes 1.0; for
        // example, 1.5 becomes 1.0, while 0.3 is kept.
        if ((bookmarkDeleteThreshold < 0) || (bookmarkDeleteThreshold > 1)) {
            bookmarkDeleteThreshold = 1.0f
        }
        // Season and episode IDs are optional and passed on as null when absent.
        val seasonId = it.getString(PLAYER_BOOKMARK_KEY_SEASON_ID)
        val episodeId = it.getString(PLAYER_BOOKMARK_KEY_EPISODE_ID)
        val bookmarkService = BookmarksServiceFactory.createBookmarksService(
            bookmarkServiceEndPoint, platformAuthorizer
        )
        composablePlayer.configureBookmarksTasks(
            bookmarkService,
            bookmarkAssetId,
            bookmarkServiceSyncInterval,
            bookmarkDeleteThreshold,
            seasonId,
            episodeId
        )
    }

    // Heartbeat and stream concurrency exclude each other. When enableHeartbeatService is true,
    // streamConcurrencyConfig is never read, even if it is present.
    if (hasEnabledHeartbeatService(playerConfigJS)) {
        val heartbeatConfig =
            playerConfigJS.getMap(PLAYER_ARG_HEARTBEAT_CONFIG)
        // If heartbeat is enabled but heartbeatConfig is missing or null, neither heartbeat nor
        // stream concurrency tasks are configured.
        heartbeatConfig?.let {
            val heartbeatServiceEndPoint =
                it.getString(PLAYER_HEARTBEAT_KEY_ENDPOINT)
                    ?: throw IllegalArgumentException("Invalid Heartbeat endpoint ")
            // The heartbeat branch takes the stream concurrency endpoint from inside
            // heartbeatConfig, and that endpoint is required there.
            val streamConcurrencyServiceEndPoint =
                it.getString(PLAYER_STREAM_CONCURRENCY_KEY_ENDPOINT)
                    ?: throw IllegalArgumentException("Invalid streamConcurrency endpoint ")

            val platformClient =
                platformClientFrom(it.getMap(PLAYER_STREAM_CONCURRENCY_KEY_PLATFORM_CLIENT))
            val heartbeatServiceSyncInterval =
                it.getInt(PLAYER_HEARTBEAT_KEY_SYNC_INTERVAL_MS).toLong()

            val contentId =
                requireNotNull(it.getString(PLAYER_CONTENT_ID))

            val startTime =
                it.getString(PLAYER_LIVE_START_TIME) ?: null

            val endTime =
                it.getString(PLAYER_LIVE_END_TIME) ?: null

            // The platform client's id is what is passed to the heartbeat manager as deviceId.
            val viewerId = platformClient.id
            val heartbeatToken =
                requireNotNull(it.getString(PLAYER_HEARTBEAT_TOKEN))

            // Falls back to a 60 second interval when none is configured
            val configuration = HeartbeatConfiguration(
                streamConcurrencyEndPointURL = streamConcurrencyServiceEndPoint,
                heartbeatEndPointURL = heartbeatServiceEndPoint,
                heartbeatSyncIntervalMs = if (heartbeatServiceSyncInterval <= 0) {
                    60000L
                } else {
                    heartbeatServiceSyncInterval
                }
            )

            // The manager is handed composablePlayer, so the returned wrapper is the player it is
            // attached to; the call's return value is not kept here.
            HeartbeatFactory.createHeartbeatManager(
                contentId = contentId,
                deviceId = viewerId,
                heartbeatToken = heartbeatToken,
                heartbeatConfiguration = configuration,
                platformAuthorizer = platformAuthorizer,
                player = composablePlayer,
                liveStartTime = startTime,
                liveEndTime = endTime
            )
        }

    } else {
        val streamConcurrencyConfig =
            playerConfigJS.getMap(PLAYER_ARG_STREAM_CONCURRENCY_CONFIG)
        // A missing stream concurrency map adds nothing. When the map is present, the endpoint is
        // required, and an interval of zero or below becomes 5000 ms; for example, 0 gives 5000,
        // while 8000 is kept.
        streamConcurrencyConfig?.let {
            val streamConcurrencyServiceEndPoint =
                it.getString(PLAYER_STREAM_CONCURRENCY_KEY_ENDPOINT)
                    ?: throw IllegalArgumentException("Invalid streamConcurrency endpoint ")
            val platformClient =
                platformClientFrom(it.getMap(PLAYER_STREAM_CONCURRENCY_KEY_PLATFORM_CLIENT))
            var streamConcurrencyServiceSyncInterval =
                it.getInt(PLAYER_STREAM_CONCURRENCY_KEY_SYNC_INTERVAL_MS).toLong()
            if (streamConcurrencyServiceSyncInterval <= 0) {
                streamConcurrencyServiceSyncInterval = 5000L
            }

            val streamConcurrencyService =
                StreamConcurrencyServiceFactory.createStreamConcurrencyService(
                    streamConcurrencyServiceEndPoint, platformAuthorizer
                )
            // The tasks are added to the same composablePlayer that received any bookmark tasks
            // above, so both sets run on the returned wrapper.
            composablePlayer.configureStreamConcurrencyTasks(
                streamConcurrencyService, platformClient, streamConcurrencyServiceSyncInterval
            )
        }

    }
    return composablePlayer
}
