/*
 * Ties a player's lifecycle to two remote services: a stream-concurrency slot keyed by device ID,
 * and a periodic heartbeat. Player callbacks registered in init drive it. The preload step
 * reserves the slot, and state changes start the heartbeat, stop it, or release and re-reserve the
 * slot. Each heartbeat runs on a dedicated HandlerThread that only times the calls; network calls
 * run as coroutines on an IO scope, which reschedule the next tick once a response arrives.
 * Responses refresh the token and live window, emit live and overflow timeline events, and can
 * abort playback on blackout or repeated failure.
 */
package com.ixletor.vstb7.heartbeat.internal

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.os.Process
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.error.ErrorCodes
import com.ixletor.vstb7.heartbeat.HeartbeatFactory
import com.ixletor.vstb7.heartbeat.HeartbeatManager
import com.ixletor.vstb7.heartbeat.HeartbeatService
import com.ixletor.vstb7.heartbeat.StreamConcurrencyService
import com.ixletor.vstb7.heartbeat.error.HeartbeatErrorCodes
import com.ixletor.vstb7.heartbeat.model.HeartbeatConfiguration
import com.ixletor.vstb7.heartbeat.model.HeartbeatResponse
import com.ixletor.vstb7.heartbeat.model.OverflowMode
import com.ixletor.vstb7.http.HttpClient
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.platform.PlatformAuthorizer
import com.ixletor.vstb7.player.ComposablePlayer
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.error.PlayerErrorCodes
import com.ixletor.vstb7.player.event.Action
import com.ixletor.vstb7.player.event.BlackoutAction
import com.ixletor.vstb7.player.event.BlackoutMetadata
import com.ixletor.vstb7.player.event.StreamTimelineEvent
import com.ixletor.vstb7.player.model.PlaybackState
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * @suppress
 */
internal class HeartbeatManagerImpl(
    private val deviceId: String,
    contentId: String,
    private var heartbeatToken: String,
    private val heartbeatConfiguration: HeartbeatConfiguration,
    platformAuthorizer: PlatformAuthorizer,
    override val player: ComposablePlayer,
    private var liveStartTime: String?,
    private var liveEndTime: String?,
    private val liveEventType: String?,
    private var overflowMode: OverflowMode?,
    httpClient: HttpClient,
    headers: Map<String, String>?,
    private val logger: Logger,
) : HeartbeatManager {
    /**
     * Uses a SupervisorJob, so one failed call does not cancel other in-flight calls.
     * stopHeartbeat cancels this scope, and coroutineScopeInstance replaces it on next use.
     */
    private var coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Null whenever the heartbeat is stopped; a fresh thread is created on every start.
     */
    private var heartbeatThread: HandlerThread? = null
    private var handler: HeartbeatHandler? = null
    /**
     * Guards the STARTED branch so repeated STARTED states do not spawn a second thread and
     * handler.
     */
    private var heartbeatStarted = false
    /**
     * Set on PAUSED and cleared on the next STARTED. It lets STOPPING skip the teardown a pause
     * already did, and it tells STARTED to re-reserve the stream.
     */
    private var paused = false
    override var multiStreamMode = false
    override var streamConcurrencyService: StreamConcurrencyService? = null
    override var heartbeatService: HeartbeatService? = null

    /**
     * The service instances are built here from the configuration's endpoint URLs. Both player
     * steps capture this manager.
     */
    init {
        multiStreamMode = heartbeatConfiguration.multiStreamMode
        streamConcurrencyService =
            HeartbeatFactory.createStreamConcurrencyService(
                heartbeatConfiguration.streamConcurrencyEndPointURL,
                platformAuthorizer,
                httpClient
            )
        heartbeatService =
            HeartbeatFactory.createHeartbeatService(
                contentId,
                deviceId,
                heartbeatConfiguration.heartbeatEndPointURL,
                platformAuthorizer,
                httpClient,
                headers,
            )
        // The preload step only launches the reservation and returns at once. A failed reservation
        // aborts the player later, from the coroutine.
        player.addPreLoadStep { configurePlayerIfNecessary(player) }
        logger.trace { "Initializing Heartbeat Manager" }
        player.addStateChangeStep { updateHeartbeatObjects(player) }
    }

    /**
     * Every launch goes through this getter, so work started after stopHeartbeat cancelled the
     * scope still runs in a new scope.
     */
    private val coroutineScopeInstance: CoroutineScope
        get() {
            if (!coroutineScope.isActive) {
                coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
            }
            return coroutineScope
        }

    /**
     * Only in single-stream mode. It runs asynchronously, ignores the result, and does nothing if
     * the service is null.
     */
    private fun removeStreamInstance(player: Player) {
        if (!multiStreamMode) {
            coroutineScopeInstance.launch {
                streamConcurrencyService?.deleteStream(deviceId)
                logger.trace { "Heartbeat stream deleted when playback state ${player.playbackState}" }
            }
        }
    }

    /**
     * Mirror of removeStreamInstance, used when playback resumes from a pause. It reserves the
     * slot again but never aborts on failure.
     */
    private fun addStreamInstance(player: Player) {
        if (!multiStreamMode) {
            coroutineScopeInstance.launch {
                streamConcurrencyService?.putStream(deviceId)
                logger.trace { "Heartbeat stream added when playback state ${player.playbackState}" }
            }
        }
    }

    /**
     * The first heartbeat goes out one interval after start, not immediately, because the handler
     * only posts a delayed message.
     */
    private fun startHeartbeatInstance(player: Player) {
        logger.trace { "Starting Heartbeat" }

        val threadName = HeartbeatManagerImpl::class.java.simpleName
        heartbeatThread = HandlerThread(threadName, Process.THREAD_PRIORITY_BACKGROUND)
        heartbeatThread?.start()

        // The looper is read after start(), so the thread has one. HandlerThread.getLooper waits
        // for the thread's looper to be ready.
        handler = HeartbeatHandler(heartbeatThread?.looper!!, player, this)
        heartbeatStarted = true

        handler?.scheduleNextHeartbeat()
    }

    /**
     * Quitting the looper drops the pending delayed message, which ends the schedule chain.
     * Cancelling the scope also cancels in-flight service calls.
     */
    private fun stopHeartbeat() {
        logger.trace { "Stopping Heartbeat" }
        if (heartbeatThread != null && heartbeatThread?.isAlive == true) {
            heartbeatThread?.quit()
        }
        heartbeatThread = null
        handler = null
        heartbeatStarted = false
        coroutineScopeInstance.cancel()
    }

    /**
     * With a null service the result is null and nothing happens. Success also needs no action,
     * and only Failure aborts playback. The trace below logs in every case.
     */
    private fun configurePlayerIfNecessary(player: Player) {
        if (!multiStreamMode) {
            coroutineScopeInstance.launch {
                val result: Result<Unit, Error>? = streamConcurrencyService?.putStream(deviceId)
                when (result) {
                    is Result.Failure -> {
                        logger.trace { "Failed to add stream in preload step: ${result.value}" }
                        player.abort(
                            Error.create(
                                PlayerErrorCodes.EXTERNAL_ABORT,
                                "Aborted player load because of failure when adding stream for $deviceId"
                            )
                        )
                    }

                    is Result.Success -> {
                    }

                    null -> {}
                }
                logger.trace { "Adding stream in preload step" }
            }
        }
    }

    /**
     * Example sequence STARTED, PAUSED, STARTED, STOPPING: the first STARTED starts the heartbeat.
     * PAUSED stops it and deletes the stream. The second STARTED re-adds the stream and starts a
     * new thread. STOPPING then stops and deletes once more, since paused is false again.
     */
    private fun updateHeartbeatObjects(player: Player) {
        when (player.playbackState) {
            PlaybackState.STOPPING -> {
                // After a pause with no resume, the heartbeat is already stopped and the stream
                // already deleted, so STOPPING does nothing.
                if (!paused) {
                    logger.trace { "Stopping heartbeat on playback stop" }
                    stopHeartbeat()
                    removeStreamInstance(player)
                }
            }

            PlaybackState.PAUSED -> {
                paused = true
                logger.trace { "Stopping heartbeat sync while paused" }
                // Stopped first: stopping cancels the scope, which would cancel the delete too.
                stopHeartbeat()
                removeStreamInstance(player)
            }

            PlaybackState.STARTED -> {
                if (paused) {
                    addStreamInstance(player)
                    paused = false
                }

                if (!heartbeatStarted) {
                    startHeartbeatInstance(player)
                }
            }

            else -> {}
        }
    }

    /**
     * Each start builds a new handler, so per-handler state such as failureCount restarts with it.
     */
    internal class HeartbeatHandler(
        looper: Looper,
        player: Player,
        private val manager: HeartbeatManagerImpl,
    ) : Handler(looper) {
        /**
         * A weak reference, so a pending heartbeat does not keep the player alive. Once the player
         * is collected, sendHeartbeat does nothing and schedules no further message.
         */
        private val playerRef: WeakReference<Player?> =
            WeakReference<Player?>(player)

        /**
         * Counts consecutive failures: it is reset on any success and compared against the
         * configured maximum.
         */
        private var failureCount = 0

        /**
         * Any message delivered here triggers a heartbeat. Only message code 0 is ever posted, by
         * scheduleNextHeartbeat.
         */
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            sendHeartbeat()
        }

        /**
         * Called only after a response is handled, so the gap between requests is the interval
         * plus the request's own duration.
         */
        fun scheduleNextHeartbeat() {
            manager.logger.trace { "Scheduling next Heartbeat" }
            sendEmptyMessageDelayed(0, manager.heartbeatConfiguration.heartbeatSyncIntervalMs)
        }

        /**
         * The bookmark is read on the handler thread before the coroutine starts. The token, by
         * contrast, is read when the call runs.
         */
        private fun sendHeartbeat() {
            val player = playerRef.get()
            if (player != null) {
                val bookmark = if (shouldRecordBookmark(player)) player.currentTimeInWindowMs else null
                manager.coroutineScopeInstance.launch {
                    val result = manager.heartbeatService?.heartbeat(manager.heartbeatToken, bookmark)
                    manager.logger.trace { "Heartbeat service response: $result" }

                    when (result) {
                        is Result.Success -> {
                            // Example with a maximum of 3: failure, failure, success leaves the
                            // count at 0, so three more non-server failures are needed to abort.
                            failureCount = 0

                            val response = result.value
                            if (response != null) {
                                // Applied before dispatching events, so the timeline checks below
                                // use the start and end times and token from this response.
                                applyHeartbeatResponse(response)
                            }

                            dispatchPlayerEventInstance(player)

                            // The BLACKOUT event is sent for all three actions. DENY and
                            // ALLOW_WITH_UPGRADE first stop the heartbeat and abort with a
                            // server-category error, and carry the blackout URL. ALLOW carries
                            // only the action.
                            response?.blackoutAction?.let { action ->
                                val metadata =
                                    when (action) {
                                        BlackoutAction.DENY,
                                        BlackoutAction.ALLOW_WITH_UPGRADE,
                                            -> {
                                            manager.stopHeartbeat()
                                            player.abort(buildBlackoutError(action))

                                            BlackoutMetadata(action, response.blackoutUrl)
                                        }

                                        BlackoutAction.ALLOW -> {
                                            BlackoutMetadata(action)
                                        }
                                    }

                                player.send(StreamTimelineEvent.BLACKOUT, Action.NONE, metadata)
                            }

                            manager.logger.trace { "Scheduling heartbeat from success response" }
                            scheduleNextHeartbeat()
                        }

                        is Result.Failure -> {
                            // Example with a maximum of 3 and non-server errors: failures one and
                            // two reschedule, and the third aborts. A maximum of 0 or 1 aborts on
                            // the first failure. A server-category error aborts at once regardless
                            // of the count.
                            failureCount++
                            val failure = result.value
                            // server category bit (0x20000) of the error code
                            val isServerError =
                                failure.doesBelongToCategory(ErrorCodes.ERROR_CATEGORY_MASK_SERVER)
                            manager.logger.trace { "Heartbeat failure - isServerError: $isServerError" }
                            val isMaxFailuresReached =
                                failureCount >= manager.heartbeatConfiguration.heartbeatMaxAllowedFailures
                            manager.logger.trace { "Heartbeat failure - isMaxFailuresReached: $isMaxFailuresReached" }

                            if (isServerError || isMaxFailuresReached) {
                                manager.logger.trace { "Stopping Heartbeat sync and aborting playback." }
                                manager.stopHeartbeat()
                                player.abort(failure)
                            } else {
                                manager.logger.trace { "Scheduling heartbeat from failure response" }
                                scheduleNextHeartbeat()
                            }
                        }

                        else -> Unit
                    }
                }
            }
        }

        /**
         * Only live playback is checked. Overflow events step through PRE_EVENT, EVENT, POST_EVENT
         * and then null, advancing at most one step per heartbeat. Any other event type gets only
         * the program-end check.
         */
        private fun dispatchPlayerEventInstance(player: Player) {
            if (player.isLive) {
                if (manager.liveEventType == "overflow") {
                    when (manager.overflowMode) {
                        OverflowMode.PRE_EVENT -> handleLiveStart(player)
                        OverflowMode.EVENT -> handleLiveEnd(player)
                        OverflowMode.POST_EVENT -> handlePostSlateEnd(player)
                        else -> {}
                    }
                } else {
                    handleLiveProgramEnd(player)
                }
            }
        }

        /**
         * Compares the player's epoch clock with the UTC start time. When reached, it sends the
         * start event and moves the mode to EVENT, so the end time is checked from the next
         * heartbeat.
         */
        private fun handleLiveStart(player: Player) {
            val now = player.currentEpochTimeMs

            manager.liveStartTime?.let { startTime ->
                val startTimeMs = parseTimestamp(startTime)
                if (now >= startTimeMs) {
                    manager.logger.trace { "start time of live overflow event reached. Sending LIVE_EVENT_START ." }
                    manager.overflowMode = OverflowMode.EVENT
                    player.send(StreamTimelineEvent.LIVE_EVENT_START, Action.START_PLAYBACK)
                }
            }
        }

        /**
         * Once the end time is reached, it moves the mode to POST_EVENT, so the post-event slate
         * window starts being checked on the next heartbeat.
         */
        private fun handleLiveEnd(player: Player) {
            val now = player.currentEpochTimeMs

            manager.liveEndTime?.let { endTime ->
                val endTimeMs = parseTimestamp(endTime)
                if (now >= endTimeMs) {
                    manager.logger.trace { "end time of live overflow event reached. Sending LIVE_EVENT_END ." }
                    manager.overflowMode = OverflowMode.POST_EVENT
                    player.send(StreamTimelineEvent.LIVE_EVENT_END, Action.STOP_PLAYBACK)
                }
            }
        }

        /**
         * Keeps no overflow mode of its own. When the flag is set, it stops the player itself and
         * sends the event with Action.NONE; otherwise it sends STOP_PLAYBACK and leaves stopping
         * to the event's receiver.
         */
        private fun handleLiveProgramEnd(player: Player) {
            val now = player.currentEpochTimeMs

            manager.liveEndTime?.let { endTime ->
                val endTimeMs = parseTimestamp(endTime)
                if (now >= endTimeMs) {
                    if (manager.heartbeatConfiguration.stopPlayerOnStreamTimelineEvent) {
                        manager.logger.trace { "end time of live program reached. Sending LIVE_PROGRAM_END and stopping playback." }
                        player.stop()
                        player.send(StreamTimelineEvent.LIVE_PROGRAM_END, Action.NONE)
                    } else {
                        manager.logger.trace { "end time of live program reached. Sending LIVE_PROGRAM_END ." }
                        player.send(StreamTimelineEvent.LIVE_PROGRAM_END, Action.STOP_PLAYBACK)
                    }
                }
            }
        }

        private fun handlePostSlateEnd(player: Player) {
            val now = player.currentEpochTimeMs

            manager.liveEndTime?.let { endTime ->
                val endTimeMs = parseTimestamp(endTime)
                // The slate stays up for the configured extra time. For example, with a slate time
                // of 60000 ms, the event fires on the first heartbeat at least one minute after
                // the end time.
                if (now >= endTimeMs + manager.heartbeatConfiguration.showPostEventSlateTimeMs) {
                    if (manager.heartbeatConfiguration.stopPlayerOnStreamTimelineEvent) {
                        manager.logger.trace { "end time of post slate reached. Sending OVERFLOW_EVENT_END and stopping playback." }
                        player.stop()
                        player.send(StreamTimelineEvent.OVERFLOW_EVENT_END, Action.NONE)
                    } else {
                        manager.logger.trace { "end time of post slate reached. Sending OVERFLOW_EVENT_END ." }
                        player.send(StreamTimelineEvent.OVERFLOW_EVENT_END, Action.STOP_PLAYBACK)
                    }
                    // Clearing the mode makes later overflow heartbeats fall into the empty
                    // branch, so OVERFLOW_EVENT_END is sent only once.
                    manager.overflowMode = null
                }
            }
        }

        /**
         * Live playback never sends a bookmark; for other content the configuration decides.
         */
        private fun shouldRecordBookmark(player: Player): Boolean = !player.isLive && manager.heartbeatConfiguration.recordBookmark

        private fun applyHeartbeatResponse(response: HeartbeatResponse) {
            // Only fields present in the response overwrite the manager's values; absent fields
            // keep the previous token and live times.
            response.liveEndTime?.let { manager.liveEndTime = it }
            response.liveStartTime?.let { manager.liveStartTime = it }
            response.heartbeatToken?.let { manager.heartbeatToken = it }
        }

        /**
         * ORing in the server category mask makes the error count as a server error under the same
         * category test used on heartbeat failures.
         */
        private fun buildBlackoutError(action: BlackoutAction): Error {
            val validatedErrorCode =
                if (action == BlackoutAction.ALLOW_WITH_UPGRADE) {
                    HeartbeatErrorCodes.BLACKOUT_ALLOW_UPGRADE_FAILURE.errorCode
                } else {
                    HeartbeatErrorCodes.BLACKOUT_DENY_FAILURE.errorCode
                }

            return if (action == BlackoutAction.ALLOW_WITH_UPGRADE) {
                Error.create(
                    validatedErrorCode or ErrorCodes.ERROR_CATEGORY_MASK_SERVER,
                    HeartbeatErrorCodes.BLACKOUT_ALLOW_UPGRADE_FAILURE.errorMessage
                )
            } else {
                Error.create(
                    validatedErrorCode or ErrorCodes.ERROR_CATEGORY_MASK_SERVER,
                    HeartbeatErrorCodes.BLACKOUT_DENY_FAILURE.errorMessage
                )
            }
        }

        /**
         * A fresh formatter is built per call, with no instance shared across coroutines. The text
         * must match the pattern, with literal T and Z and whole seconds read as UTC, or parse
         * throws ParseException. checkNotNull throws IllegalStateException if parse returns null.
         */
        private fun parseTimestamp(string: String) = checkNotNull(
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }
                .parse(string)
        ).time
    }
}
