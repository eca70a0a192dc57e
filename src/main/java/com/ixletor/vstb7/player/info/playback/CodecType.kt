/*
 * Decoder kind; decoderCodecType returns only SOFTWARE or HARDWARE, never UNKNOWN.
 */
package com.ixletor.vstb7.player.info.playback

enum class CodecType {
    UNKNOWN, SOFTWARE, HARDWARE
}
