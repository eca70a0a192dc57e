// Plain stand-in for React Native's ReactApplicationContext, used because React Native cannot run on this machine.
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext {
  public ReactApplicationContext(Context context) {
    super(context.getApplicationContext());
  }
}
