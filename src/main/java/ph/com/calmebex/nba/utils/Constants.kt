/*
 * String keys shared by the casting screen and the React Native bridge: intent extra and JS map
 * keys for cast metadata, event names sent to JS, subtitle map fields and track type labels.
 */
package ph.com.calmebex.nba.utils

internal class Constants {
  companion object {
    const val CHAT_MODULE = "ChatAgent"
    const val CAST_CONTROL_MODULE = "CastControl"
    const val CAST_SUBTITLE_LIST = "subTileList"
    const val CAST_VIDEO_QUALITY_LIST = "videoQualityList"
    const val CAST_META_DATA = "metaData"
    const val CAST_RATINGS = "ratings"
    const val CAST_TITLE = "title"

    /**
     * Event names used with the device event emitter when the user picks a subtitle or a video
     * quality.
     */
    const val SUBTITLE_SELECTED = "subTitleSelected"
    const val VIDEO_QUALITY_SELECTED = "videoQualitySelected"

    const val TEXT_TRACK_LANGUAGE_CODE = "languageCode"
    const val TEXT_TRACK_DISPLAYNAME = "displayName"
    const val TEXT_TRACK_TYPE = "type"

    /**
     * Labels for Cast media track type codes; UNKNOWN is used for any other code.
     */
    const val UNKNOWN = "UNKNOWN"
    const val VIDEO = "VIDEO"
    const val TEXT = "TEXT"
    const val AUDIO = "AUDIO"

  }
}
