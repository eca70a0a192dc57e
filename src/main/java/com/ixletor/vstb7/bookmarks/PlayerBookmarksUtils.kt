package com.ixletor.vstb7.bookmarks

import android.os.HandlerThread
import android.os.Process
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.bookmarks.logging.logger
import com.ixletor.vstb7.player.ComposablePlayer
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.model.PlaybackState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Default interval at which the heartbeats to put bookmarks occur
 */
const val DEFAULT_BOOKMARK_SYNC_INTERVAL_MILLIS = 10000L

// This is required to maintain state and not do redundant delete if already deleted due to threshold
@Volatile
var isThresholdReached = false

/**
 * Volatile so a write on one thread is seen on another; the compare-then-set that uses it is not
 * atomic.
 */
@Volatile
var lastPlaybackState: PlaybackState? = null

var preferredBookmarksService: BookmarksService? = null
var preferredAssetID = ""
var preferredSeasonId: String? = null
var preferredEpisodeId: String? = null

var bookmarkHeartbeatSyncHandlerThread: HandlerThread? = null
internal var bookmarkHeartbeatSyncHandler: HeartbeatHandler? = null
var isBookmarkHeartbeatSyncStarted = false

val shouldDeleteBookmark =
  arrayOf(PlaybackState.STARTED, PlaybackState.IDLE)

/** Player bookmarks sync interval in ms. default = [DEFAULT_BOOKMARK_SYNC_INTERVAL_MILLIS]. */
var preferredBookmarkSyncIntervalMs: Long = DEFAULT_BOOKMARK_SYNC_INTERVAL_MILLIS
/** Player bookmarks delete threshold in percentage. default = 1.0 = 100% */
var preferredBookmarkDeleteThreshold: Float = 1.0F

val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

var isOnlyBookmarkHeartbeatNeeded = true

/**
 * Bookmark heartbeat task.
 */
public fun ComposablePlayer.configureBookmarksHeartBeatTask(
  assetID: String,
  bookmarksService: BookmarksService,
  bookmarkSyncIntervalMs: Long,
  bookmarkDeleteThreshold: Float = 1.0F,
  seasonId: String? = null,
  episodeId: String? = null
) {
  // Kept globally because the heartbeat handler is built from these values when it starts; the
  // last configured player overrides earlier ones.
  preferredAssetID = assetID
  preferredBookmarksService = bookmarksService
  preferredBookmarkSyncIntervalMs = bookmarkSyncIntervalMs
  preferredBookmarkDeleteThreshold = bookmarkDeleteThreshold
  preferredSeasonId = seasonId
  preferredEpisodeId = episodeId

  if (isOnlyBookmarkHeartbeatNeeded) {
    startBookmarkHeartbeat(this)
  }

  addStateChangeStep {
    when (playbackState) {
      PlaybackState.STOPPING -> {
        stopBookmarkHeartbeat()
      }
      else -> { }
    }

  }
}

/**
 * Bookmark pre-load task
 */
public fun ComposablePlayer.configureBookmarksPreLoadTask(
  assetID: String,
  bookmarksService: BookmarksService
) {
  addPreLoadStep {
    logger.trace { "preload bookmark" }
    // preload bookmark
    val result = bookmarksService.getBookmark(assetID)
    if (result is Result.Success) {
      logger.trace { "Resuming playback at ${result.value.offset}" }
      // On a failed lookup playback starts from its default position.
      seek(result.value.offset)
    }
  }
}

/**
 * Bookmarks state-change task
 */
public fun ComposablePlayer.configureBookmarksStateChangeTask(
  assetID: String,
  bookmarksService: BookmarksService,
  bookmarkDeleteThreshold: Float = 1.0F,
  seasonId: String? = null,
  episodeId: String? = null
) {
  addStateChangeStep {
    // Set on every state change, so after the first callback a later heartbeat-only setup no
    // longer starts a heartbeat by itself.
    isOnlyBookmarkHeartbeatNeeded = false

    // Repeated callbacks with the same state are ignored, so each put, delete or heartbeat stop
    // runs once per transition. This holder is shared by every configured player.
    if (playbackState == lastPlaybackState) {
      return@addStateChangeStep
    }
    lastPlaybackState = playbackState

    when (playbackState) {
      PlaybackState.STARTED -> {

        // Only one heartbeat thread may run; a second STARTED without a stop in between must not
        // start another.
        if (!isOnlyBookmarkHeartbeatNeeded && !isBookmarkHeartbeatSyncStarted) {
          startBookmarkHeartbeat(this)
        }

        updateBookmarkForThreshold(
          this, assetID, bookmarksService, bookmarkDeleteThreshold,
          seasonId, episodeId)

      }
      PlaybackState.PAUSED -> {

        updateBookmarkForThreshold(
          this, assetID, bookmarksService, bookmarkDeleteThreshold,
          seasonId, episodeId)

        stopBookmarkHeartbeat()
      }
      PlaybackState.IDLE -> {

        updateBookmarkForThreshold(
          this, assetID, bookmarksService, bookmarkDeleteThreshold,
          seasonId, episodeId)

        stopBookmarkHeartbeat()
      }
      else -> {}
    }
  }
}

/**
 * Configure a player for Bookmarks.
 *
 * This extension configures a player to put bookmarks against it's asset ID against the provided
 * bookmarks service every provided number of milliseconds.
 *
 *
 * ## Example
 *
 * ```kotlin
 * // Create a composable player
 * val player = ComposablePlayer(context)
 *
 * // Call the extension
 * player.configureBookmarksTasks(
 *  bookmarksService = bookmarksService,
 *  assetID = "media_123_456",
 * )
 * ```
 *
 * ## See Also
 *
 * - [BookmarksService]
 *
 * @param bookmarksService: [BookmarksService] to put bookmarks with
 * @param assetID: The ID of the playing asset
 * @param bookmarkSyncIntervalMs:
 *  Interval at which bookmarks should be put against the assetID
 * @param bookmarkDeleteThreshold:
 *  delete bookmarks if threshold has been reached
 */
public fun ComposablePlayer.configureBookmarksTasks(
  bookmarksService: BookmarksService,
  assetID: String,
  bookmarkSyncIntervalMs: Long = DEFAULT_BOOKMARK_SYNC_INTERVAL_MILLIS,
  bookmarkDeleteThreshold: Float = 1.0F,
  seasonId: String? = null,
  episodeId: String? = null
) {
  // Cleared before the heartbeat task is set up so the heartbeat does not start at once; it starts
  // on the first STARTED state instead.
  isOnlyBookmarkHeartbeatNeeded = false
  configureBookmarksHeartBeatTask(
    assetID = assetID,
    bookmarksService = bookmarksService,
    bookmarkSyncIntervalMs = bookmarkSyncIntervalMs,
    bookmarkDeleteThreshold = bookmarkDeleteThreshold,
    seasonId = seasonId,
    episodeId = episodeId)
  configureBookmarksStateChangeTask(
    assetID = assetID,
    bookmarksService = bookmarksService,
    bookmarkDeleteThreshold = bookmarkDeleteThreshold,
    seasonId = seasonId,
    episodeId = episodeId
  )
}

public fun hasPlaybackReachedThreshold(
  player: Player,
  bookmarkDeleteThreshold: Float = 1.0F
): Boolean {
  // Zero or unknown duration never counts as reached, so a bookmark is put instead of deleted.
  if (player.currentWindowDurationMs <= 0) return false
  // With threshold 0.95 and duration 600000 ms, the threshold is reached from 570000 ms.
  val thresholdReached =
    player.currentTimeInWindowMs >= bookmarkDeleteThreshold * player.currentWindowDurationMs
  logger.trace { "thresholdReached = $thresholdReached" }
  logger.trace { "cur=${player.currentTimeInWindowMs}, dur= ${player.currentWindowDurationMs}" }
  return thresholdReached
}

private suspend fun updateBookmarkForThreshold(
  player: Player,
  assetID: String,
  bookmarksService: BookmarksService,
  bookmarkDeleteThreshold: Float,
  seasonId: String?,
  episodeId: String?
) {
  if (hasPlaybackReachedThreshold(player, bookmarkDeleteThreshold)) {
    // Past the threshold, a bookmark is deleted only in STARTED or IDLE; in PAUSED neither a put
    // nor a delete happens.
    if (shouldDeleteBookmark.contains(player.playbackState)) {
      // The delete runs once per crossing; a later put clears the flag so a new crossing deletes
      // again.
      if (!isThresholdReached) {
        logger.trace {
          "stateChange bookmark threshold reached, " +
            "so deleting bookmark with playback state ${player.playbackState}"
        }
        bookmarksService.deleteBookmark(assetID)
        isThresholdReached = true
      }
    }
  } else {
    logger.trace {
      "stateChange bookmark put with playback state ${player.playbackState}"
    }
    bookmarksService.putBookmark(
      assetID, player.currentTimeInWindowMs,
      seasonId = seasonId, episodeId = episodeId)
    isThresholdReached = false
  }
}

private fun startBookmarkHeartbeat(player: Player) {
  logger.trace { "Starting Bookmark Heartbeat" }
  // A heartbeat still running from an earlier configuration is ended before its thread is replaced.
  bookmarkHeartbeatSyncHandlerThread?.quit()
  bookmarkHeartbeatSyncHandlerThread = HandlerThread(
    ComposablePlayer::class.java.simpleName, Process.THREAD_PRIORITY_BACKGROUND)
  bookmarkHeartbeatSyncHandlerThread?.start()
  bookmarkHeartbeatSyncHandler =
    preferredBookmarksService?.run {
      HeartbeatHandler(
        bookmarkHeartbeatSyncHandlerThread!!.looper, player, preferredAssetID,
        this, preferredBookmarkSyncIntervalMs,
        preferredBookmarkDeleteThreshold, preferredSeasonId, preferredEpisodeId)
    }
  isBookmarkHeartbeatSyncStarted = true
  bookmarkHeartbeatSyncHandler?.scheduleNextHeartbeat()
}

/**
 * Quitting drops any pending heartbeat message, so no put follows a stop.
 */
private fun stopBookmarkHeartbeat() {
  logger.trace { "Stopping Bookmark Heartbeat" }
  bookmarkHeartbeatSyncHandlerThread?.run {
    if (isAlive) this.quit()
  }
  bookmarkHeartbeatSyncHandlerThread = null
  bookmarkHeartbeatSyncHandler = null
  isBookmarkHeartbeatSyncStarted = false
}
