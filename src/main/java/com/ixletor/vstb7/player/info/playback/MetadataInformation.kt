package com.ixletor.vstb7.player.info.playback

/**
 * Provide information about 'Meta' data type
 * (id3, scte35, etc. - See the details in the tag documentation.)
 *
 * @property metaTags The list of {@link MetaTag} instances.
 */
data class MetadataInformation(val metaTags: List<MetaTag>) {

    /**
     * The IDs of this metadata.
     */
    val tagIds : Set<String>
        get() {
            // Tags without an id become "". Duplicate ids collapse in the set, so its size can be
            // smaller than metaTags.
            return metaTags.map {
                // We try to get the id but if it's not present, we return an empty string.
                it.id ?: ""
            }.toSet()
        }

    /**
     * It allow to get a tag given its id.
     *
     * @param tagId The id matching the required tag.
     * @return The list of {@link MetaTag}s with the same {@link Type}
     */
    fun getTagsById(tagId : String): List<MetaTag>
    {
        return metaTags.mapNotNull {
            // A tag matches on its id or on its type value, so passing a type string returns every
            // tag of that type. The result is empty when nothing matches.
            if(it.id == tagId || it.type.value == tagId)
                it
            else
                null
        }
    }

    override fun toString(): String {

        val builder = StringBuilder(javaClass.simpleName)

        for (tag in metaTags) {
            builder.append("{")
            builder.append("id=").append(tag.id)
            builder.append(", type=").append(tag.type.value)
            builder.append(", attr=")
            // A null extendedAttributes prints "attr=" with no brackets.
            tag.extendedAttributes?.let { safeExtendedAttributes ->
                builder.append("[")
                for (b in safeExtendedAttributes) {
                    // Each element is written as at least two hex digits, zero-padded.
                    builder.append(String.format("%02x", b))
                }
                builder.append("]")
            }
            builder.append("}")
        }

        return builder.toString()
    }
}
