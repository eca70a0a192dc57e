package ph.com.calmebex.nba

import android.content.Intent
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import ph.com.calmebex.nba.utils.Constants
import ph.com.calmebex.nba.utils.ConversionUtils
import ph.com.calmebex.nba.views.CastControlActivity

/**
 * JS opens the expanded cast controller with what it shows: the title, metadata, ratings and
 * video-quality list of the cast media.
 */
class CastControlModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = Constants.CAST_CONTROL_MODULE

  @ReactMethod
  fun openCastControl(metaData: ReadableMap?) {
    val context = reactContext.applicationContext
    context.startActivity(
      Intent(context, CastControlActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        .putExtra(Constants.CAST_META_DATA, ConversionUtils.fromCastingMetaData(metaData))
    )
  }
}
