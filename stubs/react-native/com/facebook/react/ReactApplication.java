// Plain stand-in for React Native's ReactApplication, used because React Native cannot run on this machine.
package com.facebook.react;

public interface ReactApplication {
  ReactNativeHost getReactNativeHost();
}
