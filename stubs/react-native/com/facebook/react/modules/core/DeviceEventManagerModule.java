// Plain stand-in for React Native's DeviceEventManagerModule, used because React Native cannot run on this machine.
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
  /** Got from ReactContext.getJSModule; each event goes to the context's listeners. */
  public interface RCTDeviceEventEmitter {
    void emit(String eventName, Object data);
  }
}
