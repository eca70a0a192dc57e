// Plain stand-in for React Native's ReactContext, used because React Native cannot run on this machine.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

public class ReactContext extends ContextWrapper {
  private final List<BiConsumer<String, Object>> mEventListeners = new CopyOnWriteArrayList<>();
  private final DeviceEventManagerModule.RCTDeviceEventEmitter mEmitter =
      (eventName, data) -> mEventListeners.forEach(l -> l.accept(eventName, data));
  private WeakReference<Activity> mCurrentActivity = new WeakReference<>(null);

  public ReactContext(Context base) {
    super(base);
  }

  /** Only the device event emitter exists here; it hands each event to the listeners below. */
  public <T> T getJSModule(Class<T> jsInterface) {
    return jsInterface.cast(mEmitter);
  }

  /** Stand-in hook (not in React Native): whoever plays JS (the example host, a test) gets every emitted event. */
  public void addEventListener(BiConsumer<String, Object> listener) {
    mEventListeners.add(listener);
  }

  public void onHostResume(Activity activity) {
    mCurrentActivity = new WeakReference<>(activity);
  }

  public Activity getCurrentActivity() {
    return mCurrentActivity.get();
  }
}
