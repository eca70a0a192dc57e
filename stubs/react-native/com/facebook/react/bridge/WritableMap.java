// Plain stand-in for React Native's WritableMap, used because React Native cannot run on this machine.
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {
  void putDouble(String key, double value);

  void putInt(String key, int value);

  void putString(String key, String value);

  void putMap(String key, ReadableMap value);
}
