package com.ixletor.vstb7.player.info.playback

/**
 * Kind of a meta tag's frame; value is the text MetadataInformation.getTagsById also matches.
 */
enum class FrameType(val value: String) {
    META_TAG_BINARY_TYPE("binary"),
    META_TAG_EMSG_TYPE("emsg")
}
