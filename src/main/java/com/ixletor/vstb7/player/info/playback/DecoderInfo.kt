package com.ixletor.vstb7.player.info.playback

/**
 * Data model class for DecoderInfo.
 * This class is exposed only for samples.
 * Shouldn't be used in application development.
 *
 * @property codecName The codec's name.
 * @property codecType The codec's type.
 */
data class DecoderInfo(

    val codecName: String = "UNKNOWN",
    val codecType: CodecType = CodecType.UNKNOWN
)
