package com.ixletor

import java.util.HashMap

/**
 * Class to capture content authorization parameters for releasing a piece of content to the secondary screen for playback.
 *
 * @property mediaId Globally unique identifier of the asset.
 * @property title Text title associated with the asset.
 * @property consumptionType Expected values are `VOD` / `LIVE` / `CATCHUP`.
 * @property catalogType Expected values are `QUICKPLAY` / `EXTERNAL`.
 * @property uri URI of the piece of content.
 * @property headers Additional parameters/headers that need to be sent to Quickplay along with the authorization.
 * @property initialPlaybackPositionMs Initial playback position from where the playback needs to begin.
 */
class CastAuthConfig(
    val mediaId: String,
    val title: String,
    val consumptionType: String,
    val catalogType: String,
    val uri: String,
    val headers: HashMap<String, String>?,
    val initialPlaybackPositionMs: Long = 0L,
)
