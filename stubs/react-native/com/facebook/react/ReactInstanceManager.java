// Plain stand-in for React Native's ReactInstanceManager, used because React Native cannot run on this machine.
package com.facebook.react;

import android.content.Context;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import java.util.List;

/** Holds one React context, made at once since there is no JS bundle to load first. */
public class ReactInstanceManager {
  private final List<ReactPackage> mPackages;
  private final ReactApplicationContext mCurrentReactContext;

  ReactInstanceManager(Context applicationContext, List<ReactPackage> packages) {
    mPackages = packages;
    mCurrentReactContext = new ReactApplicationContext(applicationContext);
  }

  public ReactContext getCurrentReactContext() {
    return mCurrentReactContext;
  }

  public List<ReactPackage> getPackages() {
    return mPackages;
  }
}
