// Plain stand-in for React Native's ReadableMapKeySetIterator, used because React Native cannot run on this machine.
package com.facebook.react.bridge;

public interface ReadableMapKeySetIterator {
  boolean hasNextKey();

  String nextKey();
}
