// Plain stand-in for React Native's WritableArray, used because React Native cannot run on this machine.
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
  void pushMap(ReadableMap map);
}
