package com.ixletor.vstb7.heartbeat

import com.ixletor.JsHost
import com.ixletor.vstb7.TaskPlayer
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.fake
import com.ixletor.vstb7.heartbeat.model.HeartbeatConfiguration
import com.ixletor.vstb7.heartbeat.model.HeartbeatResponse
import com.ixletor.vstb7.platform.PlatformAuthorizer
import com.ixletor.vstb7.platform.model.BlackoutAction.ALLOW
import com.ixletor.vstb7.platform.model.BlackoutAction.DENY
import com.ixletor.vstb7.player.event.BlackoutMetadata
import com.ixletor.vstb7.player.event.StreamTimelineEvent
import com.ixletor.vstb7.player.model.PlaybackState.*
import java.util.concurrent.ConcurrentLinkedQueue
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The heartbeat manager's decisions: stream put/delete around pauses, token renewal, failures, blackouts. */
@RunWith(RobolectricTestRunner::class)
class HeartbeatRulesTest {
    private val p = TaskPlayer()
    private val replies = ConcurrentLinkedQueue<Result<HeartbeatResponse, Error>>()
    private val network = Error.create(65796, "Call interrupted because of Network Issues")

    private fun manager(put: Result<Unit, Error> = Result.Success(Unit)) = HeartbeatFactory.createHeartbeatManager("media-2", "device-a", "token-0",
        HeartbeatConfiguration("unused", "unused", heartbeatSyncIntervalMs = 1000, heartbeatMaxAllowedFailures = 2), fake(PlatformAuthorizer::class.java), p.player
    ).apply {
        streamConcurrencyService = fake(StreamConcurrencyService::class.java) { name, args ->
            (if (name == "putStream") put else Result.Success(Unit)).also { p.calls += "${name.removeSuffix("Stream")} ${args[0]}" }
        }
        heartbeatService = fake(HeartbeatService::class.java) { _, args ->
            (replies.poll() ?: Result.Success(HeartbeatResponse())).also { p.calls += "beat ${args[0]}" }
        }
    }

    @After
    fun stop() = p.enter(STOPPING)

    @Test
    fun streamIsPutBeforeLoadDeletedOnPauseAndPutOnResume() {
        manager(put = Result.Failure(network))
        p.load()
        JsHost.waitFor { p.aborts.isNotEmpty() }
        p.enter(STARTED)
        p.enter(PAUSED)
        p.enter(STARTED)
        JsHost.waitFor { p.calls.size == 3 }
        assertEquals(listOf(listOf("put device-a", "delete device-a", "put device-a"), listOf(524)), listOf(p.calls, p.aborts.map { it.errorCode }))
    }

    @Test
    fun beatsRenewTheTokenAndConsecutiveFailuresAbortAtTheMaximum() {
        manager()
        replies += listOf(Result.Success(HeartbeatResponse(heartbeatToken = "token-1")), Result.Failure(network),
            Result.Success(HeartbeatResponse()), Result.Failure(network), Result.Failure(network))
        p.enter(STARTED)
        for (count in 1..6) p.tick(minOf(count, 5))
        assertEquals(listOf(listOf("beat token-0") + List(4) { "beat token-1" }, listOf(network)), listOf(p.calls, p.aborts))
    }

    @Test
    fun serverErrorAbortsAtOnce() {
        manager()
        val server = Error.create(131334, "Platform Service Returned Failure")
        replies += Result.Failure(server)
        p.enter(STARTED)
        p.tick(1)
        p.tick(1)
        assertEquals(listOf(listOf("beat token-0"), listOf(server)), listOf(p.calls, p.aborts))
    }

    @Test
    fun blackoutAllowGoesOnAndDenyAborts() {
        manager()
        replies += listOf(Result.Success(HeartbeatResponse(blackoutAction = ALLOW)), Result.Success(HeartbeatResponse(blackoutAction = DENY, blackoutUrl = "u")))
        p.enter(STARTED)
        for (count in 1..3) p.tick(minOf(count, 2))
        assertEquals(listOf(BlackoutMetadata(ALLOW), BlackoutMetadata(DENY, "u")), p.sent.filter { it[0] == StreamTimelineEvent.BLACKOUT }.map { it[2] })
        assertEquals(listOf(2, 0x20301), listOf(p.calls.size, p.aborts.single().errorCode))
    }
}
