package com.ixletor.vstb7.player.internal.exo.metadata

import com.google.android.exoplayer2.metadata.id3.BinaryFrame
import com.ixletor.vstb7.player.info.playback.FrameType

/**
 *
 * Class instance for Binary Metadata tags
 *
 * @param frame ExoPlayer specified meta tags binary
 */
class BinaryMetaTag(frame: BinaryFrame) : MetaTagExoBase(
    frame.id, FrameType.META_TAG_BINARY_TYPE, frame.data, null
) {

    /**
     * Binary tags never carry a schemeIdUri, so the base text always shows it as null.
     */
    override fun toString(): String {
        return StringBuilder(BinaryMetaTag::class.java.simpleName)
            .append(" super ").append(super.toString())
            .toString()
    }

}
