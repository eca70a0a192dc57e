/*
 * Runs CastPlayer over a mocked CastSession whose RemoteMediaClient answers with a mocked
 * MediaStatus. The tests capture the callback and progress listener the player registers on the
 * client and drive them by hand, and they feed receiver messages straight into
 * handleReceiverMessagesForPlayback. Results are read from the player's properties, a mocked
 * Player.Listener and the calls verified on the client.
 */
package com.ixletor.vstb7.cast

import android.os.Looper
import com.google.android.gms.cast.MediaSeekOptions
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.ixletor.vstb7.cast.model.MessageName
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdContentTimePosition
import com.ixletor.vstb7.player.ad.AdEventListener
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.ArgumentMatchers.anyLong
import org.mockito.Mockito.*
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** CastPlayer over a mocked RemoteMediaClient: receiver status to player state, ads off the content timeline. */
@RunWith(RobolectricTestRunner::class)
class CastPlayerTest {
    private val status = mock(MediaStatus::class.java)
    private val client = mock(RemoteMediaClient::class.java).also { doReturn(status).`when`(it).mediaStatus }
    private val listener = mock(Player.Listener::class.java)
    /**
     * The main looper is idled after adding the listener, so anything the player posts to the main
     * thread has run before a test checks registrations.
     */
    private val player = CastPlayer(mock(CastSession::class.java).also { doReturn(client).`when`(it).remoteMediaClient },
        defaultCastLogger).also { it.addListener(listener); shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun receiverStatusMapsToPlayerState() {
        val callback = ArgumentCaptor.forClass(RemoteMediaClient.Callback::class.java)
            .also { verify(client).registerCallback(it.capture()) }.value
        // BUFFERING maps to STARTED with buffering ACTIVE, UNKNOWN counts as PAUSED, and the
        // second PLAYING shows the state leaves IDLE again.
        for ((state, expected) in listOf(MediaStatus.PLAYER_STATE_LOADING to "LOADING INACTIVE",
                MediaStatus.PLAYER_STATE_PLAYING to "STARTED INACTIVE", MediaStatus.PLAYER_STATE_BUFFERING to "STARTED ACTIVE",
                MediaStatus.PLAYER_STATE_PAUSED to "PAUSED INACTIVE", MediaStatus.PLAYER_STATE_UNKNOWN to "PAUSED INACTIVE",
                MediaStatus.PLAYER_STATE_IDLE to "IDLE INACTIVE", MediaStatus.PLAYER_STATE_PLAYING to "STARTED INACTIVE")) {
            doReturn(state).`when`(status).playerState
            callback.onStatusUpdated()
            assertEquals(expected, "${player.playbackState} ${player.bufferingState}")
        }
        // Position 0 of duration 0 (nothing loaded yet) is no end of stream; the position reaching the duration is.
        verify(listener, never()).onStreamEnded()
        doReturn(600_000L).`when`(client).streamDuration
        doReturn(600_000L).`when`(client).approximateStreamPosition
        // The status still reports PLAYING from the loop, yet a position equal to the duration
        // turns the player IDLE and ends the stream.
        callback.onStatusUpdated()
        assertEquals("IDLE", player.playbackState.name)
        verify(listener).onStreamEnded()
    }

    @Test
    fun volumeZeroMutesAndALevelUnmutes() {
        // Zero mutes instead of setting volume 0, and a level unmutes before setting the volume as
        // a Double; the calls are checked only after the main looper has run.
        player.audioVolume = 0f
        player.audioVolume = 0.5f
        shadowOf(Looper.getMainLooper()).idle()
        inOrder(client).run {
            verify(client).setStreamMute(true)
            verify(client).setStreamMute(false)
            verify(client).setStreamVolume(0.5)
        }
    }

    @Test
    fun adBreaksComeOffTheContentTimeline() {
        val breakInfo = mapOf("adBreakID" to "b1", "contentTimePosition" to "midroll", "adSequencePosition" to 1.0,
            "adBreakStartTimeOffsetMs" to 60_000.0, "remainingTimeMs" to 20_000.0, "durationMs" to 20_000.0, "totalAds" to 2.0,
            "adBreakIndex" to 1.0)
        fun ad(id: String, start: Double, duration: Double) = mapOf("adID" to id, "sequence" to 1.0, "adStartTimeOffsetMs" to start,
            "remainingTimeMs" to duration, "durationMs" to duration, "isSkippable" to false, "skipOffsetMs" to 0.0,
            "isFiller" to false, "adBreakInfo" to breakInfo)
        // Ad a covers stream 0–10 000 and ad b covers 60 000–80 000, 30 s of ads in total.
        player.handleReceiverMessagesForPlayback(MessageName.AD_BREAKS, listOf(ad("a", 0.0, 10_000.0), ad("b", 60_000.0, 20_000.0)))

        // Receiver progress reaches listeners in content time, without the 30 s of ads.
        ArgumentCaptor.forClass(RemoteMediaClient.ProgressListener::class.java)
            .also { verify(client).addProgressListener(it.capture(), anyLong()) }.value.onProgressUpdated(90_000, 600_000)
        // Both ads lie before 90 000, so position 90 000 − 30 000 = 60 000 and duration 600 000 −
        // 30 000 = 570 000.
        verify(listener).onProgressUpdate(60_000, 570_000)
        assertEquals(60_000L to 570_000L, player.currentTimeInWindowMs to player.currentWindowDurationMs)

        // A content-time seek lands past the breaks before its target, not those before the current position.
        player.seek(30_000)
        player.seek(55_000)
        shadowOf(Looper.getMainLooper()).idle()
        // Content 30 000 has only ad a before it, giving 40 000; ad b starts at stream 60 000,
        // which is content 50 000, so content 55 000 adds both breaks and gives 85 000.
        assertEquals(listOf(40_000L, 85_000L), ArgumentCaptor.forClass(MediaSeekOptions::class.java)
            .also { verify(client, times(2)).seek(it.capture()) }.allValues.map { it.position })

        val adListener = mock(AdEventListener::class.java)
        player.adEventListener = adListener
        player.handleReceiverMessagesForPlayback(MessageName.AD_BREAK_START, breakInfo)
        // The break map converts just as toAdBreakInfo converts it in AdTimelineTest.
        verify(adListener).onAdBreakStart(AdBreakInfo("b1", AdContentTimePosition.MIDROLL, 1, 60_000.0, 20_000.0, 20_000.0, 2, 1))
        player.handleReceiverMessagesForPlayback(MessageName.AD_START, ad("b", 60_000.0, 20_000.0))
        // AD_START for ad b must report the entry stored for b from the AD_BREAKS message, the
        // second in adBreaks.
        verify(adListener).onAdStart(player.adBreaks[1])
    }
}
