package com.ixletor.vstb7.streamconcurrency

import android.os.HandlerThread
import android.os.Process
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.platform.PlatformClient
import com.ixletor.vstb7.player.ComposablePlayer
import com.ixletor.vstb7.player.error.PlayerErrorCodes
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.streamconcurrency.error.StreamConcurrencyError
import com.ixletor.vstb7.streamconcurrency.internal.logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * 5000 ms, so a heartbeat every five seconds unless the caller passes another interval.
 */
const val DEFAULT_STREAM_SYNC_INTERVAL_MILLIS : Long = 5000

/**
 * Written by state-change steps and compared on the next one; volatile so each change is seen
 * across threads. This and the vars below are top-level, so all players share them.
 */
@Volatile
var lastPlaybackState: PlaybackState? = null
var playbackPaused: Boolean = false
var preferredStreamConcurrencySyncIntervalMs : Long = DEFAULT_STREAM_SYNC_INTERVAL_MILLIS
var preferredStreamConcurrencyService: StreamConcurrencyService? = null
var preferredPlatformClient: PlatformClient? = null
var streamConcurrencyHeartbeatSyncHandlerThread: HandlerThread? = null
var streamConcurrencyHeartbeatSyncHandler: StreamHeartbeatHandler? = null
var streamConcurrencyHeartbeatSyncStarted: Boolean = false
val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
/**
 * Stays true only if the heartbeat task is configured alone. Once false, the heartbeat starts on
 * STARTED instead of at configure time.
 */
var onlyStreamConcurrencyHeartbeatNeeded = true

/**
 * ## Action:
 * Creates a new handler thread and initiates a heart beat sync.
 */
private fun startStreamConcurrencyHeartbeat() {
  logger.trace { "Starting Stream Concurrency Heartbeat" }
  // end a heartbeat still running from an earlier configuration, then create a new thread
  streamConcurrencyHeartbeatSyncHandlerThread?.quit()
  streamConcurrencyHeartbeatSyncHandlerThread = HandlerThread(ComposablePlayer::class.java.simpleName, Process.THREAD_PRIORITY_BACKGROUND)
  // start the thread
  streamConcurrencyHeartbeatSyncHandlerThread!!.start()
  // initiate the handler and attach the thread to it
  val streamConcurrencyService = preferredStreamConcurrencyService
  val platformClient = preferredPlatformClient

  // With no service or client there is no handler, so no heartbeat is sent.
  streamConcurrencyHeartbeatSyncHandler = if (streamConcurrencyService != null && platformClient != null) StreamHeartbeatHandler(
    streamConcurrencyHeartbeatSyncHandlerThread!!.looper,
    streamConcurrencyService,
    platformClient,
    preferredStreamConcurrencySyncIntervalMs
  ) else null
  // Set even when the handler is null, so STARTED will not try to start it again.
  streamConcurrencyHeartbeatSyncStarted = true

  // this will trigger a heart beat and reschedule one
  streamConcurrencyHeartbeatSyncHandler?.scheduleNextHeartbeat()
}

/**
 * ## Action:
 * Stops and kills any existing handler threads related to sync
 */
private fun stopStreamConcurrencyHeartbeat() {
  logger.trace { "Stopping Stream Concurrency Heartbeat" }
  // The references are cleared either way, so a later start always builds a fresh thread and
  // handler.
  if (streamConcurrencyHeartbeatSyncHandlerThread != null && streamConcurrencyHeartbeatSyncHandlerThread!!.isAlive) {
    streamConcurrencyHeartbeatSyncHandlerThread!!.quit()
  }
  streamConcurrencyHeartbeatSyncHandlerThread = null
  streamConcurrencyHeartbeatSyncHandler = null
  streamConcurrencyHeartbeatSyncStarted = false
}

/**
 * ## Action:
 * A quality of life application of stream concurrency API
 */
fun ComposablePlayer.configureHeartBeatTask(streamConcurrencyService: StreamConcurrencyService, platformClient: PlatformClient, streamConcurrencySyncIntervalMs: Long = DEFAULT_STREAM_SYNC_INTERVAL_MILLIS){
  preferredStreamConcurrencyService = streamConcurrencyService
  preferredPlatformClient = platformClient
  preferredStreamConcurrencySyncIntervalMs = streamConcurrencySyncIntervalMs

  // False when reached through configureStreamConcurrencyTasks, which clears the flag first.
  if (onlyStreamConcurrencyHeartbeatNeeded)
    startStreamConcurrencyHeartbeat()

  addStateChangeStep {
    when(playbackState) {
      PlaybackState.STOPPING -> stopStreamConcurrencyHeartbeat()
      else -> {}
    }
  }
}

/**
 * ## Action:
 * Configures the player to acquire resources from PAS using [streamConcurrencyService] during the loading
 * and preloading stages
 */
fun ComposablePlayer.configurePreLoadTask(streamConcurrencyService: StreamConcurrencyService, platformClient: PlatformClient) {
  addPreLoadStep {
    logger.trace {"preload stream put"}
    val result = streamConcurrencyService.putStream(platformClient)
    logger.trace {"result is $result"}
    when (result) {
      is Result.Failure ->  streamConcurrencyService.getErrorConverter().processError(result.value).let { concurrencyError ->
        // Only abort the player when the concurrency limit is reached.
        if (concurrencyError== StreamConcurrencyError.MAX_LIMIT_REACHED) {
          // Only MAX_LIMIT_REACHED aborts, with code 524. Other failures let loading go on.
          abort(Error.create(PlayerErrorCodes.EXTERNAL_ABORT, "Aborted as maximum device limit reached for parallel streaming"))
        }
      }

      else -> {}
    }
  }

}


/**
 * ## Action:
 * Configures the player with the appropriate stream concurrency api calls to sync pas and the player during playback.
 */
fun ComposablePlayer.configureStateChangeTask(streamConcurrencyService: StreamConcurrencyService, platformClient: PlatformClient) {
  addStateChangeStep {
    onlyStreamConcurrencyHeartbeatNeeded = false
    // Acts on transitions only; a repeated state does nothing.
    if (playbackState != lastPlaybackState) {
      logger.trace{"lastPlaybackState $lastPlaybackState"}
      lastPlaybackState = playbackState
      when(playbackState){

        // Releases the stream during the pause. The flag stops IDLE from deleting it again and
        // makes STARTED put it back.
        PlaybackState.PAUSED -> {
          logger.trace{"stream deleted when playback state changed to $playbackState"}
          streamConcurrencyService.deleteStream(platformClient)
          stopStreamConcurrencyHeartbeat()
          playbackPaused = true
        }

        PlaybackState.IDLE -> {
          if (!playbackPaused) {
            logger.trace{"stream deleted when playback state changed to $playbackState"}
            streamConcurrencyService.deleteStream(platformClient)
            stopStreamConcurrencyHeartbeat()
          }
        }

        PlaybackState.STARTED -> {
          // Starts the heartbeat on first playback, or restarts it after PAUSED or IDLE stopped
          // it.
          if (!onlyStreamConcurrencyHeartbeatNeeded && !streamConcurrencyHeartbeatSyncStarted) {
            startStreamConcurrencyHeartbeat()
          }
          if (playbackPaused) {
            logger.trace{"stream put when playback state changed to $playbackState"}
            streamConcurrencyService.putStream(platformClient)
            playbackPaused = false
          }
        }

        else -> {}
      }
    }
  }
}

/**
 * ## Action:
 * Configures the player with the appropriate calls to the stream concurrency api at different stages of playback.
 */
fun ComposablePlayer.configureStreamConcurrencyTasks(streamConcurrencyService: StreamConcurrencyService, platformClient: PlatformClient, streamConcurrencySyncIntervalMs: Long = DEFAULT_STREAM_SYNC_INTERVAL_MILLIS) {
  // Must be cleared before configureHeartBeatTask so it does not start the heartbeat at configure
  // time.
  onlyStreamConcurrencyHeartbeatNeeded = false
  configurePreLoadTask(streamConcurrencyService, platformClient)
  configureHeartBeatTask(streamConcurrencyService, platformClient, streamConcurrencySyncIntervalMs)
  configureStateChangeTask(streamConcurrencyService, platformClient)
}
