package com.ixletor.vstb7.player.model

/**
 * Enum holding Audio and Video MIME type supported
 */
enum class CodecMimeType(val mimeType: String) {
    //Video
    H263("video/3gpp"),
    H264("video/avc"),
    H265("video/hevc"),
    MPEG4("video/mp4v-es"),
    //AUDIO
    AMRN("audio/3gpp"),
    AMRW("audio/amr-wb"),
    MPEG("audio/mpeg"),
    /**
     * AAC maps to the LATM MIME string, not audio/aac.
     */
    AAC("audio/mp4a-latm"),
    VRBS("audio/vorbis")
}
