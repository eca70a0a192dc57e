package com.ixletor.vstb7.player.info.playback

/**
 * A timed metadata tag found in the stream.
 */
interface MetaTag {
    val id: String?
    val type: FrameType
    val extendedAttributes: ByteArray?
    val schemeIdUri: String?
}
