/*
 * Declares the contract for an ad playback policy: implementations take rule settings through
 * setAdPlaybackRules and seek requests through resolveSeekIntent, report back through the
 * Listener, and translate positions between the playhead and the content. Each rule family is an
 * IntDef annotation over its own block of companion constants, numbered in separate hundreds (100s
 * fast forward, 200s rewind, 300s interrupt, 400s auto seek, 500s repeat), so a value from one
 * family never equals one from another.
 */
package com.ixletor.vstb7.player.ad

import androidx.annotation.IntDef
import kotlin.annotation.AnnotationRetention

interface AdPlaybackPolicy {

    @Retention(AnnotationRetention.SOURCE)
    @IntDef(value = [AUTO_SEEK_SKIP_ALL, AUTO_SEEK_PLAY_PREROLL, AUTO_SEEK_PLAY_MIDROLL, AUTO_SEEK_PLAY_ALL])
    annotation class PlaybackAutoSeekRule

    @Retention(AnnotationRetention.SOURCE)
    @IntDef(value = [TRICK_FW_PLAY_ALL, TRICK_FW_PLAY_FIRST, TRICK_FW_PLAY_LAST, TRICK_FW_SKIP_ALL])
    annotation class PlaybackFastForwardRule

    @Retention(AnnotationRetention.SOURCE)
    @IntDef(value = [TRICK_RW_PLAY_ALL, TRICK_RW_PLAY_FIRST, TRICK_RW_PLAY_LAST, TRICK_RW_SKIP_ALL])
    annotation class PlaybackRewindRule

    @Retention(AnnotationRetention.SOURCE)
    @IntDef(value = [INTERRUPT_SKIP, INTERRUPT_RESTART, INTERRUPT_RESUME])
    annotation class PlaybackInterruptedRule

    @Retention(AnnotationRetention.SOURCE)
    @IntDef(value = [REPEAT_ALWAYS_PLAY, REPEAT_PLAY_ONCE])
    annotation class PlaybackRepeatedRule

    interface Listener {
        /**
         * Hands over a ContentTimeline with offsets before, inside and after the content.
         */
        fun onContentTimelineAdjustmentRequired(timeOffset: ContentTimeline)

        fun onAdSkipAllowed(delay: Int)
    }

    var listener: Listener?

    var adTrackingEvent: AdTrackingEvent?

    fun resolveSeekIntent(positionMs: Long)

    /**
     * Every parameter has a default, so callers can name only the rules they change; the defaults
     * are play all for fast forward and rewind, resume on interruption, play all on auto seek and
     * play once on repeat.
     */
    fun setAdPlaybackRules(
        @PlaybackFastForwardRule fastForwardRule: Int = TRICK_FW_PLAY_ALL,
        @PlaybackRewindRule rewindRule: Int = TRICK_RW_PLAY_ALL,
        @PlaybackInterruptedRule interruptRule: Int = INTERRUPT_RESUME,
        @PlaybackAutoSeekRule autoSeekRule: Int = AUTO_SEEK_PLAY_ALL,
        @PlaybackRepeatedRule repeatRule: Int = REPEAT_PLAY_ONCE
    )

    fun getPlayheadForContentPosition(positionMs: Long): Long

    fun getContentPositionForPlayhead(playheadMs: Long): Long

    companion object {
        const val TRICK_FW_PLAY_ALL = 100
        const val TRICK_FW_PLAY_FIRST = 101
        const val TRICK_FW_PLAY_LAST = 102
        const val TRICK_FW_SKIP_ALL = 103
        const val TRICK_RW_PLAY_ALL = 200
        const val TRICK_RW_PLAY_FIRST = 201
        const val TRICK_RW_PLAY_LAST = 202
        const val TRICK_RW_SKIP_ALL = 203
        const val INTERRUPT_SKIP = 300
        const val INTERRUPT_RESTART = 301
        const val INTERRUPT_RESUME = 302
        const val AUTO_SEEK_SKIP_ALL = 400
        const val AUTO_SEEK_PLAY_PREROLL = 401
        const val AUTO_SEEK_PLAY_MIDROLL = 402
        const val AUTO_SEEK_PLAY_ALL = 403
        const val REPEAT_ALWAYS_PLAY = 500
        const val REPEAT_PLAY_ONCE = 501
    }
}
