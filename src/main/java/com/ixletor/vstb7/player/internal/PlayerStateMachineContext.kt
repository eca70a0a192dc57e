/*
 * Groups the player adapter, a mutable list of weakly held listeners, a logger and playback
 * properties in one object; only playbackProperties can be reassigned after construction.
 */
package com.ixletor.vstb7.player.internal

import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.PlayerAdapter
import com.ixletor.vstb7.player.model.PlaybackProperties
import java.lang.ref.WeakReference

internal class PlayerStateMachineContext(
    val playerAdapter: PlayerAdapter,
    val listeners: MutableList<WeakReference<Player.Listener>>,
    val logger: Logger,
    var playbackProperties: PlaybackProperties,
)
