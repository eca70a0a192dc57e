package ph.com.calmebex.nba

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.ixletor.QpNxgPlayerPackage

/**
 * The app that loads the package. Its React Native host lists QpNxgPlayerPackage and the app's own
 * MainPackage; CastControlActivity reaches the current React context through it.
 */
class MainApplication : Application(), ReactApplication {

  private val mReactNativeHost: ReactNativeHost = object : ReactNativeHost(this) {
    override fun getUseDeveloperSupport(): Boolean = false

    override fun getPackages(): List<ReactPackage> = listOf(QpNxgPlayerPackage(), MainPackage())
  }

  override fun getReactNativeHost(): ReactNativeHost = mReactNativeHost
}
