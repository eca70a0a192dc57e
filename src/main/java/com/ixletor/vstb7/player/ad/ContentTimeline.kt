/*
 * Holds three millisecond offsets: before content start, within content, after content end.
 */
package com.ixletor.vstb7.player.ad

data class ContentTimeline(
    val timeOffsetBeforeContentStartMs : Long,
    val timeOffsetInContentMs : Long,
    val timeOffsetAfterContentEndMs : Long,
)
