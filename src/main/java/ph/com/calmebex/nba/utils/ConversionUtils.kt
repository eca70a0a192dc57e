/*
 * Converts values between the React Native bridge, Android display units and the app's casting
 * models. One helper turns dp into pixels for image hints, one packs a selected text track into a
 * JS map, and one reads a JS metadata map into a CastingMetadata.
 */
package ph.com.calmebex.nba.utils

import android.content.Context
import android.util.TypedValue
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import ph.com.calmebex.nba.model.CastingMetadata
import ph.com.calmebex.nba.model.TrackVariantInfo

internal class ConversionUtils {
  companion object {
    /**
     * Scales by the device's display density, e.g. 210dp on a screen with density 2.0 gives 420px.
     */
    fun dpToPixel(dipValue: Float, context: Context): Float {
      val metrics = context.resources.displayMetrics
      return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        dipValue,
        metrics
      )
    }

    /**
     * A null track still yields a map with all three keys present and set to null, so JS always
     * gets the same shape.
     */
    fun toSelectedSubtitleJs(textTrack: TrackVariantInfo?): WritableMap {
      val textTrackInfoJs: WritableMap = Arguments.createMap()
      textTrackInfoJs.putString(Constants.TEXT_TRACK_LANGUAGE_CODE, textTrack?.languageCode)
      textTrackInfoJs.putString(Constants.TEXT_TRACK_DISPLAYNAME, textTrack?.displayName)
      textTrackInfoJs.putString(Constants.TEXT_TRACK_TYPE, textTrack?.type)
      return textTrackInfoJs
    }

    /**
     * A null map returns a default CastingMetadata; the two array fields are only replaced when
     * the array is present, so their defaults remain otherwise, while the title and metadata
     * strings are always assigned whatever getString returns.
     */
    fun fromCastingMetaData(metaDataInfoJs: ReadableMap?): CastingMetadata {
      val metaDataInfo = CastingMetadata()
      if (metaDataInfoJs != null) {

        if (metaDataInfoJs.getArray(Constants.CAST_RATINGS) != null) {
          // toArrayList copies the JS array into a Java list, which is then cast to a list of
          // strings.
          metaDataInfo.ratings =
            metaDataInfoJs.getArray(Constants.CAST_RATINGS)
              ?.toArrayList() as ArrayList<String>
        }
        metaDataInfo.metadata = metaDataInfoJs.getString(Constants.CAST_META_DATA)
        metaDataInfo.movieTitle = metaDataInfoJs.getString(Constants.CAST_TITLE)

        if (metaDataInfoJs.getArray(Constants.CAST_VIDEO_QUALITY_LIST) != null) {
          metaDataInfo.videoQualityList =
            metaDataInfoJs.getArray(Constants.CAST_VIDEO_QUALITY_LIST)
              ?.toArrayList() as ArrayList<String>

        }
      }
      return metaDataInfo
    }
  }
}
