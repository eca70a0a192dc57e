package com.ixletor.vstb7.player.internal.exo.metadata

import com.ixletor.vstb7.player.info.playback.FrameType
import com.ixletor.vstb7.player.info.playback.MetaTag
import java.util.Arrays

/**
 *
 * Base class instance for [MetaTag]
 *
 * @property id Meta Tag ID
 * @property type Meta Tag type
 * @property extendedAttributes Extended info for the Meta Tag
 * @property schemeIdUri URI that identifies the embedded message scheme.
 */
public abstract class MetaTagExoBase(
    override val id: String,
    override val type: FrameType,
    override val extendedAttributes: ByteArray?,
    override val schemeIdUri: String?,
) : MetaTag {

    /**
     * Shared by subclasses, which add their own prefix before this text.
     */
    override fun toString(): String {
        // extendedAttributesLength is the length of the Arrays.toString text, not the byte count:
        // [1, 2] gives 6, and null gives 4 from "null". The value decodes the bytes with the
        // platform default charset.
        return StringBuilder(MetaTag::class.java.simpleName)
            .append("{")
            .append("id=").append(id).append(',')
            .append("frameType=").append(type).append(',')
            .append("schemeIdUri=").append(schemeIdUri).append(',')
            .append("extendedAttributesLength=").append(Arrays.toString(extendedAttributes).length).append(',')
            .append("extendedAttributesValue=").append(extendedAttributes?.let { String(it) }).append(',')
            .append("}")
            .toString()
    }
}
