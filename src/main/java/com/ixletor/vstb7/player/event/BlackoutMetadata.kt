package com.ixletor.vstb7.player.event

/**
 * Player Event: this event is posted when a 'Blackout' or related event occurs at the associated time along the stream.
 *
 */
data class BlackoutMetadata(val blackoutAction: BlackoutAction, val blackoutUrl: String? = null) : StreamTimelineMetadata
