/*
 * Adapts an ExoPlayer event message to the MetaTag model as an EMSG-type tag. The numeric id
 * becomes a string, the message data becomes the extended attributes, and the scheme URI is kept.
 * Duration and value are read from the wrapped message on each call, and toString lists them
 * before the base fields.
 */
package com.ixletor.vstb7.player.internal.exo.metadata

import com.google.android.exoplayer2.metadata.emsg.EventMessage
import com.ixletor.vstb7.player.info.playback.FrameType

/**
 *
 * Class instance for Event Message Metadata tags
 *
 * @param eventMessage ExoPlayer specified meta tags for Event messages.
 */
class EventMessageMetaTag(private val eventMessage: EventMessage) : MetaTagExoBase(
    eventMessage.id.toString(), FrameType.META_TAG_EMSG_TYPE, eventMessage.messageData, eventMessage.schemeIdUri
) {

    public fun getDurationMs(): Long {
        return eventMessage.durationMs
    }

    public fun getValue(): String {
        return eventMessage.value
    }

    override fun toString(): String {
        return StringBuilder(EventMessageMetaTag::class.java.simpleName)
            .append('{')
            .append("schemeIdUri=").append(schemeIdUri).append(',')
            .append("value=").append(getValue()).append(',')
            .append("duration=").append(getDurationMs())
            .append("}")
            .append(" super ").append(super.toString())
            .toString()
    }

}
