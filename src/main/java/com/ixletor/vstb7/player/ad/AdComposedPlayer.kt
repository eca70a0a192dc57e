package com.ixletor.vstb7.player.ad

import android.widget.FrameLayout
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.ad.om.OpenMeasurementEventObserver
import com.ixletor.vstb7.player.model.PlayerContext

/**
 * The Composed player as seen through the ad perspective.
 */
interface AdComposedPlayer : Player, AdsManager {

    /**
     * The instance of [PlayerContext] that holds configured settings and services.
     */
    val playerContext: PlayerContext

    /**
     * List of views used by Ad components to render.
     * They are placed above the main playback content.
     *
     * @return A list of {@link FrameLayout}.
     */
    val adPlayerViews: List<FrameLayout>

    /**
     * An open measurement event observer.
     * Will emmit information about OMSDK integration lifecycle.
     */
    var omEventObserver: OpenMeasurementEventObserver?

    /**
     * Listener notified of ad events.
     */
    var adEventListener: AdEventListener?
}
