// Plain stand-in for React Native's WritableNativeArray, used because React Native cannot run on this machine.
package com.facebook.react.bridge;

import java.util.ArrayList;

/** Backed by an ArrayList like RN's JavaOnlyArray. */
public class WritableNativeArray implements WritableArray {
  final ArrayList<Object> values = new ArrayList<>();

  @Override public int size() { return values.size(); }
  @Override public String getString(int index) { return (String) values.get(index); }
  @Override public ReadableMap getMap(int index) { return (ReadableMap) values.get(index); }
  @Override public ReadableType getType(int index) { return ReadableType.of(values.get(index)); }
  @Override public ArrayList<Object> toArrayList() { return new ArrayList<>(values); }
  @Override public void pushMap(ReadableMap map) { values.add(map); }
  @Override public String toString() { return values.toString(); }
}
