/*
 * Implements ExoPlayer's DRM session event listener. Each of its six callbacks first runs the
 * default implementation, then traces a fixed message object through the logger. Only the kind of
 * event is recorded; window index, media period, session state and error are left out of the trace
 * text.
 */
package com.ixletor.vstb7.player.offline.internal.exo

import com.google.android.exoplayer2.drm.DrmSessionEventListener
import com.google.android.exoplayer2.source.MediaSource
import com.ixletor.vstb7.logging.Logger

/**
 * Logs ExoPlayer DRM session events
 *
 * @param logger Instance of the [Logger] that will be used to trace
 * all events for this DrmSessionEventListener
 */
class DrmSessionEventLogger(private val logger: Logger) : DrmSessionEventListener {

    override fun onDrmKeysLoaded(windowIndex: Int, mediaPeriodId: MediaSource.MediaPeriodId?) {
        // Calling super first lets any behavior in the listener's default method run before the
        // trace is written.
        super.onDrmKeysLoaded(windowIndex, mediaPeriodId)
        logger.trace(DrmKeysLoadedTrace)
    }

    override fun onDrmKeysRemoved(windowIndex: Int, mediaPeriodId: MediaSource.MediaPeriodId?) {
        super.onDrmKeysRemoved(windowIndex, mediaPeriodId)
        logger.trace(DrmKeysRemovedTrace)
    }

    override fun onDrmKeysRestored(windowIndex: Int, mediaPeriodId: MediaSource.MediaPeriodId?) {
        super.onDrmKeysRestored(windowIndex, mediaPeriodId)
        logger.trace(DrmKeysRestoredTrace)
    }

    override fun onDrmSessionAcquired(
        windowIndex: Int,
        mediaPeriodId: MediaSource.MediaPeriodId?,
        state: Int
    ) {
        super.onDrmSessionAcquired(windowIndex, mediaPeriodId, state)
        logger.trace(DrmSessionAcquiredTrace)
    }

    override fun onDrmSessionManagerError(
        windowIndex: Int,
        mediaPeriodId: MediaSource.MediaPeriodId?,
        error: Exception
    ) {
        // The exception is not logged; DrmSessionManagerErrorTrace only yields "enter", so error
        // details must come from elsewhere.
        super.onDrmSessionManagerError(windowIndex, mediaPeriodId, error)
        logger.trace(DrmSessionManagerErrorTrace)
    }

    override fun onDrmSessionReleased(windowIndex: Int, mediaPeriodId: MediaSource.MediaPeriodId?) {
        super.onDrmSessionReleased(windowIndex, mediaPeriodId)
        logger.trace(DrmSessionReleasedTrace)
    }
}
