/*
 * Enumerates ad lifecycle events, from break start through quartiles, pause, mute, skip and end,
 * plus player and ad expand or collapse; each constant carries a readable label in a private
 * property.
 */
package com.ixletor.vstb7.player.ad

/**
 * Ad tracking events.
 *
 * @param eventType Event Type.
 */
enum class AdTrackingEvent(private val eventType: String) {
    AD_UNKNOWN_EVENT("Unknown"),
    AD_BREAK_STARTED_EVENT("Ad Break Started"),
    AD_STARTED_EVENT("Ad Started"),
    AD_FIRST_QUARTILE_EVENT("Ad First Quartile"),
    AD_MIDPOINT_EVENT("Ad Midpoint"),
    AD_THIRD_QUARTILE_EVENT("Ad Third Quartile"),
    AD_PAUSED_EVENT("Ad Paused"),
    AD_RESUMED_EVENT("Ad Resumed"),
    AD_MUTED_EVENT("Ad Muted"),
    AD_UNMUTED_EVENT("Ad Unmuted"),
    AD_ENDED_EVENT("Ad Ended"),
    AD_BREAK_ENDED_EVENT("Ad Break Ended"),
    AD_SKIPPED_EVENT("Ad Skipped"),
    AD_PLAYER_EXPANDED("Ad Player Expanded"),
    AD_PLAYER_COLLAPSED("Ad Player Collapsed"),
    AD_EXPANDED("Ad Expanded"),
    AD_COLLAPSED("Ad Collapsed")
}
