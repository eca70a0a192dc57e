/*
 * Checks the ad-timeline helpers the cast player uses: how much break time lies before a position,
 * whether a position falls inside a break, and how receiver maps become AdProgressInfo and
 * AdBreakInfo. All positions and durations are milliseconds.
 */
package com.ixletor.vstb7.cast

import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdContentTimePosition
import com.ixletor.vstb7.player.ad.AdInfo
import com.ixletor.vstb7.player.ad.AdProgressInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The ad timeline the cast player keeps (breaks as the receiver reports them, in ms). */
class AdTimelineTest {
    private fun ad(startMs: Double, durationMs: Double) = AdInfo("ad", 1, startMs, durationMs)
    /**
     * Two breaks, 0–2000 and 10000–15000, which add up to 7000 ms.
     */
    private val breaks = listOf(ad(0.0, 2000.0), ad(10000.0, 5000.0))

    @Test
    fun breakDurationsBeforeAPosition() {
        // Only the part of a break before the position counts: 1500 is inside the first break,
        // 6000 counts all 2000, 12000 counts 2000 + 2000, and from 15000 on the total stays 7000.
        assertEquals(0L, advertBreakDurationsPriorTo(0, breaks))
        assertEquals(1500L, advertBreakDurationsPriorTo(1500, breaks))
        assertEquals(2000L, advertBreakDurationsPriorTo(6000, breaks))
        assertEquals(4000L, advertBreakDurationsPriorTo(12000, breaks))
        assertEquals(7000L, advertBreakDurationsPriorTo(15000, breaks))
        assertEquals(7000L, advertBreakDurationsPriorTo(90000, breaks))
    }

    @Test
    fun inBreakDetection() {
        val adBreak = ad(10000.0, 5000.0)
        // A break covers start through start + duration, excluding the end: 10000 and 14999 are
        // in, 15000 is out.
        assertFalse(isInAdvertBreak(9999, adBreak))
        assertTrue(isInAdvertBreak(10000, adBreak))
        assertTrue(isInAdvertBreak(14999, adBreak))
        assertFalse(isInAdvertBreak(15000, adBreak))
    }

    @Test
    fun progressInfoFromTheReceiver() {
        val adBreakInfo = mapOf("adBreakID" to "b1", "contentTimePosition" to "midroll", "adSequencePosition" to 2.0,
            "adBreakStartTimeOffsetMs" to 10000.0, "remainingTimeMs" to 3000.0, "durationMs" to 30000.0, "totalAds" to 3.0, "adBreakIndex" to 1.0)
        val adInfo = mapOf("adID" to "a2", "sequence" to 2.0, "adStartTimeOffsetMs" to 10000.0, "remainingTimeMs" to 4000.0,
            "durationMs" to 10000.0, "isSkippable" to true, "skipOffsetMs" to 5000.0, "isFiller" to false, "adBreakInfo" to adBreakInfo)

        // Progress 6000.9 comes out as 6000, cut rather than rounded; 30000 and 3 can only be the
        // break's durationMs and totalAds.
        assertEquals(AdProgressInfo(30000, 3, 2, 10000, 6000), mapOf("adInfo" to adInfo, "progress" to 6000.9).toAdProgressInfo())
        // The string "midroll" maps to MIDROLL, counts and the index become Int, and offsets stay
        // Double.
        assertEquals(AdBreakInfo("b1", AdContentTimePosition.MIDROLL, 2, 10000.0, 3000.0, 30000.0, 3, 1), adBreakInfo.toAdBreakInfo())
    }
}
