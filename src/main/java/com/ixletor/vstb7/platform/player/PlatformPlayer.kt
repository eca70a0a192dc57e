package com.ixletor.vstb7.platform.player

import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.platform.player.internal.PlayerServices
import com.ixletor.vstb7.platform.player.internal.drm.DefaultDRMDelegate
import com.ixletor.vstb7.player.ComposablePlayer
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.PlayerBuilder
import com.ixletor.vstb7.player.composablePlayerWith
import com.ixletor.vstb7.player.drm.DRMDelegate

/**
 * PlatformPlayer access point class that provide access
 * to commonly used [Player] related creation
 */
public class PlatformPlayer {
    public companion object {
        /**
         * Wrap a [Player] object with [ComposablePlayer]
         */
        @JvmStatic
        public fun composablePlayer(player: Player): ComposablePlayer = composablePlayerWith(player)

        /**
         * Create a [PlayerBuilder] object for later
         * construction of [Player]
         */
        @JvmStatic
        public fun createPlayerBuilder(): PlayerBuilder = PlayerBuilder()

        /**
         * Create a default [DRMDelegate] implementation that is suitable
         * for most Widevine based DRM implementation.
         * If your streaming service provide more complex DRM system, you should implement your own [DRMDelegate]
         *
         * @param logger use [Logger] provided as the logger for the default delegate
         */
        @JvmStatic
        public fun defaultDRMDelegate(logger: Logger = PlayerServices.logger): DRMDelegate = DefaultDRMDelegate(logger)
    }
}
