// Plain stand-in for React Native's Promise, used because React Native cannot run on this machine.
package com.facebook.react.bridge;

public interface Promise {
  void resolve(Object value);

  void reject(Throwable throwable);

  void reject(String code, WritableMap userInfo);
}
