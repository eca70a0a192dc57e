package com.ixletor.vstb7.player.offline.model

import com.ixletor.vstb7.player.model.TrackVariantInfo

/**
 * Holds download stream preference.
 *
 * @property preferredVideoVariant bitrate, width, height
 * @property preferredAudioVariants locale, role, codec, channelCount
 * @property preferredTextVariants array of all text locale you want to download
 */
data class DownloadStreamPreference(
        val preferredVideoVariant: TrackVariantInfo = TrackVariantInfo.videoBuilder().bitRate(-1).build(),
        val preferredAudioVariants: Array<TrackVariantInfo> = arrayOf(),
        val preferredTextVariants: Array<TrackVariantInfo> = arrayOf()
) {
    // Arrays are compared by content rather than by reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as DownloadStreamPreference

        if (preferredVideoVariant != other.preferredVideoVariant) return false
        // Order matters here: the same variants in another order are unequal, and a null entry
        // matches only null.
        if (!preferredAudioVariants.contentEquals(other.preferredAudioVariants)) return false
        if (!preferredTextVariants.contentEquals(other.preferredTextVariants)) return false

        return true
    }

    /**
     * Must stay consistent with equals: contentHashCode gives equal hashes for arrays with equal
     * elements, so equal instances work as map keys.
     */
    override fun hashCode(): Int {
        var result = preferredVideoVariant.hashCode()
        result = 31 * result + preferredAudioVariants.contentHashCode()
        result = 31 * result + preferredTextVariants.contentHashCode()
        return result
    }
}
