/*
 * Describes one video, audio or text track variant as an immutable value, where -1 for numbers and
 * an empty string for text mean the property is unset. Instances come from the two placeholder
 * constants or from a Builder got through the type-specific companion factories, whose chained
 * setters fill fields before build.
 */
package com.ixletor.vstb7.player.model

data class TrackVariantInfo(val id: String, val type: Type, val languageCode: String, val mimeType: String, val bitRate: Int, val channelCount: Int, val codecs: String, val sampleRate: Int) {

    enum class Type {
        VIDEO, AUDIO, TEXT, UNKNOWN
    }

    companion object {
        @JvmStatic
        val UNKNOWN = TrackVariantInfo("", Type.UNKNOWN, "", "", -1, -1, "", -1)
        @JvmStatic
        val NONE = TrackVariantInfo("", Type.UNKNOWN, "", "", -1, -1, "", -1)

        fun audioBuilder(): Builder {
            return Builder().type(Type.AUDIO)
        }

        fun videoBuilder(): Builder {
            return Builder().type(Type.VIDEO)
        }

        fun textBuilder(): Builder {
            return Builder().type(Type.TEXT)
        }
    }

    /**
     * The internal constructor means code outside this module gets a Builder only from the
     * companion factories, each of which presets the type.
     */
    class Builder internal constructor() {
        private var type: Type = Type.UNKNOWN
        private var languageCode: String = ""
        private var mimeType: String = ""
        private var id: String = ""
        private var bitRate: Int = -1
        private var channelCount: Int = -1
        private var codecs: String = ""
        private var sampleRate: Int = -1

        fun type(type: Type): Builder {
            this.type = type
            return this
        }

        fun languageCode(languageCode: String): Builder {
            this.languageCode = languageCode
            return this
        }

        fun mimeType(mimeType: String): Builder {
            this.mimeType = mimeType
            return this
        }

        fun id(id: String): Builder {
            this.id = id
            return this
        }

        fun bitRate(value: Int): Builder {
            this.bitRate = value
            return this
        }

        fun channelCount(value: Int): Builder {
            this.channelCount = value
            return this
        }

        fun codecs(value: String): Builder {
            this.codecs = value
            return this
        }

        fun sampleRate(value: Int): Builder {
            this.sampleRate = value
            return this
        }


        /**
         * Copies the current field values, so calling build again after more setters yields a
         * separate instance; unset fields keep the same defaults as UNKNOWN.
         */
        fun build(): TrackVariantInfo {
            return TrackVariantInfo(id, type, languageCode, mimeType, bitRate, channelCount, codecs, sampleRate)
        }
    }
}
