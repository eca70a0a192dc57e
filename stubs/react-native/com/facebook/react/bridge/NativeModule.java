// Plain stand-in for React Native's NativeModule, used because React Native cannot run on this machine.
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();
}
