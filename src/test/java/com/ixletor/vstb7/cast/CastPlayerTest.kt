package com.ixletor.vstb7.cast

import android.os.Looper
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.ixletor.vstb7.cast.model.MessageName
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdContentTimePosition
import com.ixletor.vstb7.player.ad.AdEventListener
import com.ixletor.vstb7.player.ad.AdProgressInfo
import com.ixletor.vstb7.player.model.BufferingState
import com.ixletor.vstb7.player.model.PlaybackState
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.ArgumentMatchers.anyLong
import org.mockito.Mockito.doReturn
import org.mockito.Mockito.mock
import org.mockito.Mockito.never
import org.mockito.Mockito.verify
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** CastPlayer over a mocked RemoteMediaClient: receiver status to player state, ads off the content timeline. */
@RunWith(RobolectricTestRunner::class)
class CastPlayerTest {
    private val status = mock(MediaStatus::class.java)
    private val client = mock(RemoteMediaClient::class.java)
    private val listener = mock(Player.Listener::class.java)
    private lateinit var player: CastPlayer

    @Before
    fun setUp() {
        doReturn(status).`when`(client).mediaStatus
        val session = mock(CastSession::class.java)
        doReturn(client).`when`(session).remoteMediaClient
        player = CastPlayer(session, defaultCastLogger)
        player.addListener(listener)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun receiverStatusMapsToPlayerState() {
        val callback = ArgumentCaptor.forClass(RemoteMediaClient.Callback::class.java)
            .also { verify(client).registerCallback(it.capture()) }.value
        for ((state, expected) in listOf(
            MediaStatus.PLAYER_STATE_LOADING to (PlaybackState.LOADING to BufferingState.INACTIVE),
            MediaStatus.PLAYER_STATE_PLAYING to (PlaybackState.STARTED to BufferingState.INACTIVE),
            MediaStatus.PLAYER_STATE_BUFFERING to (PlaybackState.STARTED to BufferingState.ACTIVE),
            MediaStatus.PLAYER_STATE_PAUSED to (PlaybackState.PAUSED to BufferingState.INACTIVE),
            MediaStatus.PLAYER_STATE_UNKNOWN to (PlaybackState.PAUSED to BufferingState.INACTIVE),
            MediaStatus.PLAYER_STATE_IDLE to (PlaybackState.IDLE to BufferingState.INACTIVE),
            MediaStatus.PLAYER_STATE_PLAYING to (PlaybackState.STARTED to BufferingState.INACTIVE))) {
            doReturn(state).`when`(status).playerState
            callback.onStatusUpdated()
            assertEquals(expected, player.playbackState to player.bufferingState)
        }
        // Position 0 of duration 0 (nothing loaded yet) is no end of stream; the position reaching the duration is.
        verify(listener, never()).onStreamEnded()
        doReturn(600_000L).`when`(client).streamDuration
        doReturn(600_000L).`when`(client).approximateStreamPosition
        callback.onStatusUpdated()
        assertEquals(PlaybackState.IDLE, player.playbackState)
        verify(listener).onStreamEnded()
    }

    @Test
    fun adBreaksComeOffTheContentTimeline() {
        val breakInfo = mapOf("adBreakID" to "b1", "contentTimePosition" to "midroll", "adSequencePosition" to 1.0,
            "adBreakStartTimeOffsetMs" to 60_000.0, "remainingTimeMs" to 20_000.0, "durationMs" to 20_000.0, "totalAds" to 2.0,
            "adBreakIndex" to 1.0)
        fun ad(id: String, start: Double, duration: Double) = mapOf("adID" to id, "sequence" to 1.0, "adStartTimeOffsetMs" to start,
            "remainingTimeMs" to duration, "durationMs" to duration, "isSkippable" to false, "skipOffsetMs" to 0.0,
            "isFiller" to false, "adBreakInfo" to breakInfo)
        player.handleReceiverMessagesForPlayback(MessageName.AD_BREAKS, listOf(ad("a", 0.0, 10_000.0), ad("b", 60_000.0, 20_000.0)))
        assertEquals(listOf(5_000L, 10_000L, 20_000L, 30_000L),
            listOf(5_000L, 30_000L, 70_000L, 90_000L).map { advertBreakDurationsPriorTo(it, player.adBreaks) })
        assertEquals(listOf(false, true, true, false),
            listOf(59_999L, 60_000L, 79_999L, 80_000L).map { isInAdvertBreak(it, player.adBreaks[1]) })

        // Receiver progress reaches listeners in content time, without the ads.
        ArgumentCaptor.forClass(RemoteMediaClient.ProgressListener::class.java)
            .also { verify(client).addProgressListener(it.capture(), anyLong()) }.value.onProgressUpdated(90_000, 600_000)
        verify(listener).onProgressUpdate(60_000, 570_000)
        assertEquals(60_000L to 570_000L, player.currentTimeInWindowMs to player.currentWindowDurationMs)

        val adListener = mock(AdEventListener::class.java)
        player.adEventListener = adListener
        player.handleReceiverMessagesForPlayback(MessageName.AD_BREAK_START, breakInfo)
        verify(adListener).onAdBreakStart(AdBreakInfo("b1", AdContentTimePosition.MIDROLL, 1, 60_000.0, 20_000.0, 20_000.0, 2, 1))
        player.handleReceiverMessagesForPlayback(MessageName.AD_PROGRESS_UPDATE,
            mapOf("adInfo" to ad("b", 60_000.0, 15_000.0), "progress" to 1_234.9))
        verify(adListener).onAdPlaybackProgress(AdProgressInfo(20_000, 2, 1, 15_000, 1_234))
    }
}
