/*
 * Converts between React Native bridge maps and the SDK's own config, asset, token, bookmark and
 * error types, in both directions. The functions ending in From read a ReadableMap passed from
 * JavaScript and build a native object. They fail with an exception when a required string key is
 * missing or null. The to…JS functions walk a native object and write a WritableNativeMap or
 * WritableNativeArray that can be handed back to JavaScript. The key names are shared constants,
 * and errors use the same ERROR_PROP_KEY_* names both ways. No state is kept between calls, and
 * the JvmName annotation exposes the top-level functions to Java as static methods of
 * ConversionUtils.
 */
@file:JvmName("ConversionUtils")

package com.ixletor

import android.os.Build
import android.text.TextUtils
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.ixletor.vstb7.bookmarks.model.BookmarksRecord
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.platform.PlatformAuthConfig
import com.ixletor.vstb7.platform.PlatformClient
import com.ixletor.vstb7.platform.model.ConsumptionType
import com.ixletor.vstb7.platform.model.ContentAuthorizationToken
import com.ixletor.vstb7.platform.model.Delivery
import com.ixletor.vstb7.platform.model.DrmType
import com.ixletor.vstb7.platform.model.MediaType
import com.ixletor.vstb7.platform.model.PlatformAsset
import com.ixletor.vstb7.platform.model.PlaybackMode
import com.ixletor.vstb7.platform.model.Quality
import com.ixletor.vstb7.platform.oauth2.model.AuthorizationData

/**
 * These are the property names read from or written to the JavaScript objects; ReadableMap lookups
 * are case-sensitive, so each must match the JavaScript side exactly.
 */
private const val PLATFORM_AUTH_PROP_KEY_CLIENT_ID = "clientID"
private const val PLATFORM_AUTH_PROP_KEY_CLIENT_SECRET = "clientSecret"
private const val PLATFORM_AUTH_PROP_KEY_ENDPOINT = "endpointURL"
private const val PLATFORM_AUTH_PROP_KEY_XCLIENTID = "xClientID"
private const val CONTENT_AUTH_PROP_KEY_CLIENT_REG_ENDPOINT = "clientRegistrationEndpointURL"
private const val CONTENT_AUTH_PROP_KEY_CONTENT_AUTH_ENDPOINT = "contentAuthEndpointURL"
private const val CONTENT_AUTH_PROP_KEY_PLATFORM_CLIENT = "platformClient"
private const val BOOKMARK_SERVICE_ENDPOINT = "bookmarkServiceEndpoint"

private const val PLATFORM_CLIENT_PROP_KEY_CLIENT_ID = "id"
private const val PLATFORM_CLIENT_PROP_KEY_CLIENT_TYPE = "type"

private const val BOOKMARK_PARAM_PAGE_NUMBER = "pageNumber"
private const val BOOKMARK_PARAM_PAGE_SIZE = "pageSize"
private const val BOOKMARK_PARAM_SORT_BY = "sortBy"
private const val BOOKMARK_PARAM_SORT_ORDER = "sortOrder"

private const val BOOKMARK_RECORD_ITEM_ID = "itemId"
private const val BOOKMARK_RECORD_OFFSET = "offset"
/**
 * The CAST_* keys are public, unlike the others, so code outside this file can refer to the same
 * property names.
 */
const val CAST_MEDIA_ID = "mediaID"
const val CAST_TITLE = "title"
const val CAST_CONSUMPTION_TYPE = "consumptionType"
const val CAST_CATALOG_TYPE = "catalogType"
const val CAST_IMAGE_URI = "imageURI"
const val CAST_INITIAL_TIME = "initialPlaybackPositionMs"
private const val BOOKMARK_RECORD_EPISODE_ID = "episodeId"
private const val BOOKMARK_RECORD_SEASON_ID = "seasonId"
private const val BOOKMARK_RECORD_TIMESTAMP = "updatedTimestamp"

private const val PLATFORM_ASSET_MEDIA_ID = "mediaID"
private const val PLATFORM_ASSET_MEDIA_TYPE = "mediaType"
private const val PLATFORM_ASSET_DRM_TYPE = "drmType"
private const val PLATFORM_ASSET_CONSUMPTION_TYPE = "consumptionType"
private const val PLATFORM_ASSET_CATALOG_TYPE = "catalogType"
private const val PLATFORM_ASSET_DELIVERY_TYPE = "deliveryType"
private const val PLATFORM_ASSET_QUALITY = "quality"
private const val PLATFORM_ASSET_PLAYBACK_MODE = "playbackMode"
private const val PLATFORM_ASSET_LIVE_START_TIME = "liveStartTime"
private const val PLATFORM_ASSET_LIVE_END_TIME = "liveEndTime"

private const val ERROR_PROP_KEY_CODE = "errorCode"
private const val ERROR_PROP_KEY_MESSAGE = "errorDescription"
private const val ERROR_PROP_KEY_CONTEXT = "contextDescription"
private const val ERROR_PROP_KEY_INTERNAL_ERROR = "internalError"

private const val CONTENT_AUTH_TOKEN_KEY_CONTENT_ID = "contentID"
private const val CONTENT_AUTH_STREAM_ID = "streamId"
private const val CONTENT_AUTH_TOKEN_KEY_CONTENT_URL = "contentURL"
private const val CONTENT_AUTH_TOKEN_KEY_MEDIA_TYPE = "mediaType"
private const val CONTENT_AUTH_TOKEN_KEY_DRM_TYPE = "drmType"
private const val CONTENT_AUTH_TOKEN_KEY_LICENSE_URL = "licenseURL"
private const val CONTENT_AUTH_TOKEN_KEY_HEARTBEAT_FLAG = "heartbeatFlag"
private const val CONTENT_AUTH_TOKEN_KEY_HEARTBEAT_TOKEN = "heartbeatToken"
private const val CONTENT_AUTH_TOKEN_KEY_HEARTBEAT_FREQ = "heartbeatFreq"
private const val CONTENT_AUTH_TOKEN_KEY_LIVEPLAYBACKMODE = "livePlaybackMode"
private const val CONTENT_AUTH_TOKEN_KEY_RENTAL_EXPIRY_TIME = "rentalExpiryTime"
private const val CONTENT_AUTH_TOKEN_KEY_LIVE_START_TIME = "liveStartTime"
private const val CONTENT_AUTH_TOKEN_KEY_LIVE_END_TIME = "liveEndTime"

private const val PLATFORM_AUTH_TOKEN_KEY_ACCESS_TOKEN = "accessToken"
private const val PLATFORM_AUTH_TOKEN_KEY_TOKEN_EXPIRES_IN_SECONDS = "tokenExpiresInSeconds"
private const val PLATFORM_AUTH_TOKEN_KEY_TOKEN_SCOPE = "scope"
private const val PLATFORM_AUTH_TOKEN_KEY_TOKEN_TYPE = "tokenType"

private const val USER_AUTH_DELEGATE_CALLBACK_ID = "userAuthCallbackID"

private const val PLAYER_SUBTITLE_FONT_SIZE = "subtitleFontSize"
private const val PLAYER_SUBTITLE_BACKGROUND_COLOR = "subtitleBackgroundColor"
private const val PLAYER_SUBTITLE_FOREGROUND_COLOR = "subtitleForegroundColor"
private const val PLAYER_QUALITY_SELECTION_TYPE = "qualitySelectionType"
private const val PLAYER_QUALITY_SELECTION_BIT_RATE = "qualitySelectionBitRate"

/**
 * All four keys are required: a missing or null value makes the `!!` throw NullPointerException
 * before build() is reached.
 */
fun platformAuthConfigFrom(javascriptObjectMap: ReadableMap): PlatformAuthConfig {
    return PlatformAuthConfig.Builder()
        .id(javascriptObjectMap.getString(PLATFORM_AUTH_PROP_KEY_CLIENT_ID)!!)
        .secret(javascriptObjectMap.getString(PLATFORM_AUTH_PROP_KEY_CLIENT_SECRET)!!)
        .tokenEndPointURL(javascriptObjectMap.getString(PLATFORM_AUTH_PROP_KEY_ENDPOINT)!!)
        .xClientId(javascriptObjectMap.getString(PLATFORM_AUTH_PROP_KEY_XCLIENTID)!!)
        .build()
}

/**
 * The two endpoints are required, and requireNotNull throws IllegalArgumentException if either is
 * null; the platformClient map is passed on as-is, and platformClientFrom substitutes
 * PlatformClient.Default when it is null.
 */
fun contentAuthConfigFrom(javascriptObjectMap: ReadableMap): ContentAuthConfig {
    return ContentAuthConfig(
        requireNotNull(javascriptObjectMap.getString(CONTENT_AUTH_PROP_KEY_CLIENT_REG_ENDPOINT)),
        requireNotNull(javascriptObjectMap.getString(CONTENT_AUTH_PROP_KEY_CONTENT_AUTH_ENDPOINT)),
        platformClientFrom(javascriptObjectMap.getMap(CONTENT_AUTH_PROP_KEY_PLATFORM_CLIENT))
    )
}

fun castAuthConfigFrom(javascriptObjectMap: ReadableMap, headers: ReadableMap?): CastAuthConfig {
    // Only headers whose getString result is non-null are copied, and a null headers argument
    // leaves the map empty rather than failing.
    val map = HashMap<String, String>()
    headers?.let {
        val iterator = headers.keySetIterator()

        while (iterator.hasNextKey()) {
            iterator.nextKey().let {
                headers.getString(it)?.let { value -> map.put(it, value) }
            }
        }
    }

    // JavaScript numbers arrive as doubles, and toLong truncates toward zero, so 1500.9 becomes
    // 1500 ms; an absent key starts playback at 0.
    val initialPlaybackPositionMs = if (javascriptObjectMap.hasKey(CAST_INITIAL_TIME)) {
        javascriptObjectMap.getDouble(CAST_INITIAL_TIME).toLong()
    } else {
        0L
    }

    // All five string fields are required; any null value throws IllegalArgumentException. Headers
    // and the start position were resolved above and are never null here.
    return CastAuthConfig(
        requireNotNull(javascriptObjectMap.getString(CAST_MEDIA_ID)),
        requireNotNull(javascriptObjectMap.getString(CAST_TITLE)),
        requireNotNull(javascriptObjectMap.getString(CAST_CONSUMPTION_TYPE)),
        requireNotNull(javascriptObjectMap.getString(CAST_CATALOG_TYPE)),
        requireNotNull(javascriptObjectMap.getString(CAST_IMAGE_URI)),
        map,
        initialPlaybackPositionMs
    )
}

fun bookmarksServiceConfigFrom(javascriptObjectMap: ReadableMap):  BookmarkServiceConfig{
    return BookmarkServiceConfig(requireNotNull(javascriptObjectMap.getString(BOOKMARK_SERVICE_ENDPOINT)))
}

/**
 * Page number and size are read with getInt, while both sort fields must be non-null strings.
 */
fun bookmarkServiceParamsFrom(javascriptObjectMap: ReadableMap): BookmarkServiceParams {
    return BookmarkServiceParams(
        javascriptObjectMap.getInt(BOOKMARK_PARAM_PAGE_NUMBER),
        javascriptObjectMap.getInt(BOOKMARK_PARAM_PAGE_SIZE),
        requireNotNull(javascriptObjectMap.getString(BOOKMARK_PARAM_SORT_BY)),
        requireNotNull(javascriptObjectMap.getString(BOOKMARK_PARAM_SORT_ORDER))
    )
}

/**
 * The font size is an int and both colours are required strings, passed through without parsing or
 * validation.
 */
fun subtitleStyleParamsFrom(javascriptObjectMap: ReadableMap): SubtitleStyle {
    return SubtitleStyle(
        javascriptObjectMap.getInt(PLAYER_SUBTITLE_FONT_SIZE),
        requireNotNull(javascriptObjectMap.getString(PLAYER_SUBTITLE_BACKGROUND_COLOR)),
        requireNotNull(javascriptObjectMap.getString(PLAYER_SUBTITLE_FOREGROUND_COLOR)))
}

fun qualitySelectionParamsFrom(javascriptObjectMap: ReadableMap): QualitySelection {
    return QualitySelection(
        requireNotNull(javascriptObjectMap.getString(PLAYER_QUALITY_SELECTION_TYPE)),
        javascriptObjectMap.getInt(PLAYER_QUALITY_SELECTION_BIT_RATE))
}

/**
 * A null map yields PlatformClient.Default. Otherwise, type and id are custom getters that re-read
 * the map on every access. A missing key therefore throws when the property is read, not when this
 * function runs.
 */
fun platformClientFrom(javascriptObjectMap: ReadableMap?): PlatformClient {
    if (javascriptObjectMap != null) {
        return object : PlatformClient {
            override val type: String
                get() = javascriptObjectMap.getString(PLATFORM_CLIENT_PROP_KEY_CLIENT_TYPE)!!
            override val id: String
                get() = javascriptObjectMap.getString(PLATFORM_CLIENT_PROP_KEY_CLIENT_ID)!!
            /**
             * The device fields come from android.os.Build and are captured once, when the object
             * is created; the model number and year are always null.
             */
            override val deviceManufacturer = Build.MANUFACTURER
            override val deviceModelName = Build.MODEL
            override val deviceModelNumber: String? = null
            override val deviceYear: String? = null
            override val deviceOs = "Android"
            override val deviceOsVersion = Build.VERSION.RELEASE
        }
    }
    return PlatformClient.Default
}

/**
 * Each enum value goes through valueOf, which throws IllegalArgumentException unless the string
 * exactly matches a constant name, including case. TextUtils.isEmpty is true for both null and "",
 * so either leaves the playback mode null. The ninth argument is always null. The live times are
 * null only when their key is absent; a key that is present but holds null still throws through
 * `!!`.
 */
fun platformAssetFrom(javascriptObjectMap: ReadableMap): PlatformAsset {
    return PlatformAsset(
        javascriptObjectMap.getString(PLATFORM_ASSET_MEDIA_ID)!!,
        MediaType.valueOf(javascriptObjectMap.getString(PLATFORM_ASSET_MEDIA_TYPE)!!),
        ConsumptionType.valueOf(javascriptObjectMap.getString(PLATFORM_ASSET_CONSUMPTION_TYPE)!!),
        javascriptObjectMap.getString(PLATFORM_ASSET_CATALOG_TYPE)!!,
        DrmType.valueOf(javascriptObjectMap.getString(PLATFORM_ASSET_DRM_TYPE)!!),
        Delivery.valueOf(javascriptObjectMap.getString(PLATFORM_ASSET_DELIVERY_TYPE)!!),
        Quality.valueOf(javascriptObjectMap.getString(PLATFORM_ASSET_QUALITY)!!),
        if (!TextUtils.isEmpty(javascriptObjectMap.getString(PLATFORM_ASSET_PLAYBACK_MODE))) PlaybackMode.valueOf(javascriptObjectMap.getString(PLATFORM_ASSET_PLAYBACK_MODE)!!) else null,
        null,
        if (javascriptObjectMap.hasKey(PLATFORM_ASSET_LIVE_START_TIME)) javascriptObjectMap.getString(PLATFORM_ASSET_LIVE_START_TIME)!! else null,
        if (javascriptObjectMap.hasKey(PLATFORM_ASSET_LIVE_END_TIME)) javascriptObjectMap.getString(PLATFORM_ASSET_LIVE_END_TIME)!! else null)
}

/**
 * Enum fields are written by name, so MediaType and DrmType round-trip through valueOf in
 * platformAssetFrom. heartbeatFlag and livePlaybackMode are rendered through string templates, so
 * a Boolean true arrives in JavaScript as the string "true".
 */
fun toContentAuthTokenJS(token: ContentAuthorizationToken): WritableMap {
    val tokenJS = WritableNativeMap()

    tokenJS.putString(CONTENT_AUTH_TOKEN_KEY_CONTENT_ID, token.contentID)
    tokenJS.putString(CONTENT_AUTH_STREAM_ID, token.streamID)
    tokenJS.putString(CONTENT_AUTH_TOKEN_KEY_CONTENT_URL, token.contentURL)
    tokenJS.putString(CONTENT_AUTH_TOKEN_KEY_MEDIA_TYPE, token.mediaType.name)
    tokenJS.putString(CONTENT_AUTH_TOKEN_KEY_DRM_TYPE, token.drmType.name)
    tokenJS.putString(CONTENT_AUTH_TOKEN_KEY_LICENSE_URL, token.licenseURL)
    tokenJS.putString(CONTENT_AUTH_TOKEN_KEY_HEARTBEAT_FLAG, "${token.heartbeatFlag}")
    tokenJS.putString(CONTENT_AUTH_TOKEN_KEY_HEARTBEAT_TOKEN, token.heartbeatToken)
    tokenJS.putString(CONTENT_AUTH_TOKEN_KEY_LIVEPLAYBACKMODE, "${token.livePlaybackMode}")
    // The rental expiry is written only when non-null, and as a double, because the bridge map's
    // numeric type is double.
    token.rentalExpiryTimeMs?.let { rentalExpiryTime -> tokenJS.putDouble(CONTENT_AUTH_TOKEN_KEY_RENTAL_EXPIRY_TIME, rentalExpiryTime.toDouble() )}


    // The nested "keyframe" map is added only when metadata is present. Each ?.let re-reads the
    // property instead of using a local value.
    if(token.keyframeMetadata != null) {
        val node = WritableNativeMap()

        node.putString("name", token.keyframeMetadata?.genericName)
        token.keyframeMetadata?.let { node.putInt("frequency", it.thumbnailFrequency) }
        token.keyframeMetadata?.let { node.putInt("width", it.thumbnailWidth) }
        token.keyframeMetadata?.let { node.putInt("height", it.thumbnailHeight) }
        token.keyframeMetadata?.let { node.putInt("rows", it.numberOfRows) }
        token.keyframeMetadata?.let { node.putInt("columns", it.numberOfColumns) }
        tokenJS.putMap("keyframe", node)
    }

    return tokenJS
}

/**
 * contentId is exposed to JavaScript under the key itemId, and offset and timestamp are written
 * with putDouble, the bridge's number type.
 */
fun toBookmarkRecordJS(bookmarkRecord: BookmarksRecord): WritableMap {
    val bookmarkRecordJS = WritableNativeMap()
    bookmarkRecordJS.putString(BOOKMARK_RECORD_ITEM_ID, bookmarkRecord.contentId)
    bookmarkRecordJS.putDouble(BOOKMARK_RECORD_OFFSET, bookmarkRecord.offset.toDouble())
    bookmarkRecordJS.putString(BOOKMARK_RECORD_EPISODE_ID, bookmarkRecord.episodeId)
    bookmarkRecordJS.putString(BOOKMARK_RECORD_SEASON_ID, bookmarkRecord.seasonId)
    bookmarkRecordJS.putDouble(BOOKMARK_RECORD_TIMESTAMP, bookmarkRecord.timestamp.toDouble())
    return bookmarkRecordJS
}

/**
 * Records keep their list order, and an empty list produces an empty array rather than null.
 */
fun toBookmarkRecordListJS(bookmarkRecords: List<BookmarksRecord>): WritableArray {
    return WritableNativeArray().apply {
        bookmarkRecords.forEach { bookmarkRecord ->
            pushMap(toBookmarkRecordJS(bookmarkRecord))
        }
    }
}

/**
 * The expiry is written with putInt, so JavaScript receives a plain number of seconds alongside
 * the three string fields.
 */
fun toPlatformAuthTokenJS(token: AuthorizationData): WritableMap {
    val tokenJS = WritableNativeMap()
    tokenJS.putString(PLATFORM_AUTH_TOKEN_KEY_ACCESS_TOKEN, token.accessToken)
    tokenJS.putInt(PLATFORM_AUTH_TOKEN_KEY_TOKEN_EXPIRES_IN_SECONDS, token.tokenExpiresInSeconds)
    tokenJS.putString(PLATFORM_AUTH_TOKEN_KEY_TOKEN_SCOPE, token.scope)
    tokenJS.putString(PLATFORM_AUTH_TOKEN_KEY_TOKEN_TYPE, token.tokenType)
    return tokenJS
}

/**
 * The Error chain is rebuilt by recursing into each nested internalError map, and the recursion
 * stops when getMap yields null. A missing description falls back to "Unknown Error", while the
 * context description may stay null.
 */
fun errorObjectFrom(javascriptObjectMap: ReadableMap?): Error? {
    return if (javascriptObjectMap == null) {
        null
    } else {
        Error(
            javascriptObjectMap.getInt(ERROR_PROP_KEY_CODE),
            javascriptObjectMap.getString(ERROR_PROP_KEY_MESSAGE) ?: "Unknown Error",
            javascriptObjectMap.getString(ERROR_PROP_KEY_CONTEXT),
            errorObjectFrom(javascriptObjectMap.getMap(ERROR_PROP_KEY_INTERNAL_ERROR))
        )
    }
}

/**
 * A null error yields an empty map rather than null, so every level writes an internalError entry.
 * An Error with one inner error becomes {errorCode, …, internalError: {errorCode, …,
 * internalError: {}}}, with an empty map at the end.
 */
fun toErrorJS(error: Error?): WritableMap {
    if (error == null) return WritableNativeMap()

    val errorJS = WritableNativeMap()
    errorJS.putInt(ERROR_PROP_KEY_CODE, error.errorCode)
    errorJS.putString(ERROR_PROP_KEY_MESSAGE, error.errorMessage)
    errorJS.putString(ERROR_PROP_KEY_CONTEXT, error.contextDescription)
    errorJS.putMap(ERROR_PROP_KEY_INTERNAL_ERROR, toErrorJS(error.internalError))
    return errorJS
}

/**
 * The integer key is packed into a new map under userAuthCallbackID. The declared return type is
 * nullable, but this function always returns a map.
 */
fun toUserAuthCallbackParams(nextAvailableKey: Int): WritableMap? {
    return Arguments.createMap().apply {
        putInt(USER_AUTH_DELEGATE_CALLBACK_ID, nextAvailableKey)
    }
}
