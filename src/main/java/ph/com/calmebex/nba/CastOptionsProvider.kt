package ph.com.calmebex.nba

import android.content.Context
import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider
import com.google.android.gms.cast.framework.media.CastMediaOptions
import ph.com.calmebex.nba.views.CastControlActivity

/**
 * Cast options, named in the manifest (OPTIONS_PROVIDER_CLASS_NAME): CastContext reads them on
 * first use. CastControlActivity is the expanded controller.
 */
class CastOptionsProvider : OptionsProvider {
  override fun getCastOptions(context: Context): CastOptions {
    val mediaOptions = CastMediaOptions.Builder()
      .setExpandedControllerActivityClassName(CastControlActivity::class.java.name)
      .build()
    // The repo names no receiver application id of its own: the default media receiver's.
    return CastOptions.Builder()
      .setReceiverApplicationId(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)
      .setCastMediaOptions(mediaOptions)
      .build()
  }

  override fun getAdditionalSessionProviders(context: Context): List<SessionProvider>? = null
}
