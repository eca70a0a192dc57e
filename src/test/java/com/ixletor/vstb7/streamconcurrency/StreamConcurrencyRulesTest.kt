/*
 * Drives a TaskPlayer whose stream concurrency tasks talk to a fake StreamConcurrencyService. The
 * fake records each call's name, minus the "Stream" suffix, in the player's calls, so tests
 * compare the order of puts and deletes. Only the error converter comes from a real service built
 * by the factory, so failures are classified by real code.
 */
package com.ixletor.vstb7.streamconcurrency

import com.ixletor.vstb7.TaskPlayer
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.fake
import com.ixletor.vstb7.platform.PlatformAuthorizer
import com.ixletor.vstb7.platform.PlatformClient
import com.ixletor.vstb7.player.model.PlaybackState.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The stream concurrency tasks' decisions: abort when the limit is reached, put/delete around pauses, a put each interval. */
@RunWith(RobolectricTestRunner::class)
class StreamConcurrencyRulesTest {
    /**
     * The real service is built with an "unused" URL and a faked authorizer; only its error
     * converter is taken.
     */
    private val converter = StreamConcurrencyServiceFactory.createStreamConcurrencyService("unused", fake(PlatformAuthorizer::class.java)).getErrorConverter()

    /**
     * putStream returns the given result (success by default) and every other call succeeds;
     * getErrorConverter is answered but not recorded, and the interval is 1000.
     */
    private fun TaskPlayer.configure(put: Result<Unit, Error> = Result.Success(Unit)) = apply {
        player.configureStreamConcurrencyTasks(fake(StreamConcurrencyService::class.java) { name, _ ->
            if (name == "getErrorConverter") converter else (if (name == "putStream") put else Result.Success(Unit)).also { calls += name.removeSuffix("Stream") }
        }, PlatformClient.Default, 1000)
    }

    @Test
    fun limitReachedAbortsTheLoadOtherFailuresDoNot() {
        // Only the first inner code counts as the limit being reached: it aborts the load with
        // error 524, while the other two leave the abort list empty.
        val aborts = listOf(40010103, 40010203, 50000000).map { code ->
            val failure = Error.create(131334, "Platform Service Returned Failure", internalError = Error.create(code))
            TaskPlayer().configure(Result.Failure(failure)).apply { load() }.aborts.map { it.errorCode }
        }
        assertEquals(listOf(listOf(524), listOf(), listOf()), aborts)
    }

    @Test
    fun pauseDeletesResumePutsAndTheTimerPutsEachInterval() {
        // Shared state that outlives a single test is reset here, so an earlier test's playback or
        // heartbeat state cannot add or hide calls.
        lastPlaybackState = null
        playbackPaused = false
        streamConcurrencyHeartbeatSyncStarted = false
        val p = TaskPlayer().configure()
        p.enter(STARTED)
        // Runs the heartbeat thread's work once, standing for one elapsed interval.
        p.tick(streamConcurrencyHeartbeatSyncHandlerThread, 1)
        for (state in listOf(PAUSED, IDLE, STARTED, IDLE, STOPPING)) p.enter(state)
        assertEquals(listOf("put", "delete", "put", "delete"), p.calls)
    }

    @Test
    fun heartbeatConfiguredAgainEndsTheEarlierHeartbeat() {
        // Set before configuring, so configureHeartBeatTask runs the heartbeat on its own.
        onlyStreamConcurrencyHeartbeatNeeded = true
        val p = TaskPlayer()
        p.player.configureHeartBeatTask(fake(StreamConcurrencyService::class.java), PlatformClient.Default, 1000)
        // The first heartbeat's thread is kept before the second configuration replaces the shared
        // handle.
        val first = streamConcurrencyHeartbeatSyncHandlerThread!!
        p.player.configureHeartBeatTask(fake(StreamConcurrencyService::class.java), PlatformClient.Default, 1000)
        p.enter(STOPPING)
        // The join is bounded at five seconds so a thread that never ends fails the assertion
        // instead of hanging the test.
        first.join(5000)
        assertEquals(listOf(false, null), listOf(first.isAlive, streamConcurrencyHeartbeatSyncHandlerThread))
    }
}
