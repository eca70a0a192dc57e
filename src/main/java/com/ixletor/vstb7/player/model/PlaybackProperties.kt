package com.ixletor.vstb7.player.model

/**
 * PlaybackProperties holds configuration values used to set up the player
 */
data class PlaybackProperties (
    var preferredInitialBufferDurationMs : Int = DEFAULT_BUFFER_FOR_PLAYBACK_MS,
    var preferredMinBufferDurationMs : Int = DEFAULT_MIN_BUFFER_MS,
    var preferredMaxBufferDurationMs : Int= DEFAULT_MAX_BUFFER_MS,
    var preferredConnectTimeoutMs : Int = DEFAULT_CONNECT_TIMEOUT_MS,
    var preferredReadTimeoutMs : Int = DEFAULT_READ_TIMEOUT_MS,
    var preferredBufferDurationAfterRebufferMs : Int = DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS,
    var preferredMinLoadableRetryCountMs: Int = DEFAULT_MIN_LOADABLE_RETRY_COUNT,
    var autoPlayOnLoad : Boolean = DEFAULT_BOOL_VAL,
    var initialStartTimeMs: Long = UNKNOWN_LONG_VAL,
    var monitorLiveStream : Boolean = DEFAULT_BOOL_VAL,
    var liveStreamMonitorConfiguration : LiveStreamMonitorConfiguration = LiveStreamMonitorConfiguration(),
    var asyncCodecProcessing : Boolean = true,
    var tunnelingMode: Boolean = DEFAULT_BOOL_VAL,
    var monitorVFPO : Boolean = DEFAULT_BOOL_VAL,
    var vfpoMonitoringRange : IntRange = IntRange(MIN_DEFAULT_VFPO, MAX_DEFAULT_VFPO),
)

/**
 * Constants used by the player model package
 */
//int constants
const val DEFAULT_INT_VAL = 0
/**
 * Sentinel for an unknown int, kept distinct from the default 0.
 */
const val UNKNOWN_INT_VAL = -1

//string constants
const val EMPTY_TEXT = ""
const val UNKNOWN = "UNKNOWN"

//boolean constants
const val DEFAULT_BOOL_VAL = false

//long constants
const val DEFAULT_LONG_VAL = 0L
/**
 * Default for initialStartTimeMs when no start position is set.
 */
const val UNKNOWN_LONG_VAL = -1L

//constant default values for defining default values of the player
private const val DEFAULT_BUFFER_FOR_PLAYBACK_MS = 2500
/**
 * Equal to the max default, so both buffer bounds start at 50000 ms.
 */
private const val DEFAULT_MIN_BUFFER_MS = 50000
private const val DEFAULT_MAX_BUFFER_MS = 50000
private const val DEFAULT_CONNECT_TIMEOUT_MS = 8000
private const val DEFAULT_READ_TIMEOUT_MS = 8000
private const val DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 5000
/**
 * A retry count, not a duration, despite the Ms suffix on preferredMinLoadableRetryCountMs.
 */
private const val DEFAULT_MIN_LOADABLE_RETRY_COUNT = 3

//constant for tracking a live stream
const val DEFAULT_MONITORING_TIME_INTERVAL_MS = 10000
const val DEFAULT_LIVE_EDGE_POSITION_THRESHOLD = 20
const val DEFAULT_CURRENT_WINDOW_BUFFERED_POSITION_THRESHOLD = 40

//Placeholder value in case time value isn't set
const val TIME_UNSET : Long = -9223372036854775807L//Long.MIN_VALUE + 1

/**
 * Both time sentinels are negative, so only an exact comparison tells end-of-source apart from
 * unset.
 */
const val TIME_END_OF_SOURCE : Long = Long.MIN_VALUE

//Double constants
const val DEFAULT_DOUBLE_VAL = 0.0
const val UNKNOWN_DOUBLE_VAL = -1.0

//The constant indicates an unset index
const val INDEX_UNSET = -1

//The constant indicates an unset/unknown length
const val LENGTH_UNSET = -1

//The constant indicates an unset position
const val POSITION_UNSET = -1

//The constant indicates an unset percentage
const val PERCENTAGE_UNSET = -1

const val RATIO_UNSET = -1f

/**
 * MIN and MAX form the inclusive default vfpoMonitoringRange, 15000..40000; setting MIN above MAX
 * would leave it empty.
 */
const val MIN_DEFAULT_VFPO = 15000
const val MAX_DEFAULT_VFPO = 40000
