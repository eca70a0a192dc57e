package com.ixletor.vstb7.bookmarks

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.ixletor.vstb7.bookmarks.remote.BookmarksClients.getLogger
import com.ixletor.vstb7.player.Player
import kotlinx.coroutines.launch

/**
 * Handler that passes on a heartbeat message to the bookmark API
 *
 * This class is used to schedule regularly occurring events via a Message Queue @sendEmptyMessageDelayed
 */
internal class HeartbeatHandler(
    looper: Looper,
    private val player: Player,
    private val assetID: String,
    private val bookmarksService: BookmarksService,
    private val intervalMs: Long,
    private val threshold: Float,
    private val seasonId: String?,
    private val episodeId: String?
) : Handler(looper) {

    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        if (!hasPlaybackReachedThreshold(player, threshold)) {
            getLogger().trace { "heartbeat bookmark put" }
            // Reset once puts start being sent again; set here, in heartbeat order, not when the
            // put completes, so a late put cannot undo a later delete.
            isThresholdReached = false
            // putBookmark is a suspend function, so it is called from a coroutine.
            coroutineScope.launch {
                bookmarksService.putBookmark(
                    assetID, player.currentTimeInWindowMs,
                    seasonId, episodeId
                )
            }
        } else {
            // When we reach the threshold delete the bookmark.
            //
            // Check to see if we've already sent a delete request to the bookmarkService
            if (!isThresholdReached) {
                getLogger().trace { "heartbeat bookmark threshold reached, deleting bookmark" }
                // The delete is sent once per threshold crossing; a later put clears the flag, so a
                // subsequent crossing deletes again.
                // Prevent further delete requests
                isThresholdReached = true
                coroutineScope.launch {
                    bookmarksService.deleteBookmark(assetID)
                }
            }
        }

        // Rescheduled in both branches, so heartbeats continue past the threshold and puts resume
        // if playback drops back below it.
        scheduleNextHeartbeat()
    }

    fun scheduleNextHeartbeat() {
        getLogger().trace { "Scheduling next Bookmark Heartbeat" }

        // Each handled message posts the next one, so a single call starts a repeating chain;
        // calling it again starts a second chain.
        sendEmptyMessageDelayed(0, intervalMs)
    }
}
