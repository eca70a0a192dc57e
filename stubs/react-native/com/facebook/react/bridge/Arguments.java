// Plain stand-in for React Native's Arguments, used because React Native cannot run on this machine.
package com.facebook.react.bridge;

import java.util.List;
import java.util.Map;

public class Arguments {
  public static WritableMap createMap() {
    return new WritableNativeMap();
  }

  public static WritableArray createArray() {
    return new WritableNativeArray();
  }

  /** Deep copy of plain Java values (as a host builds JS arguments); numbers become Double as in RN. */
  public static WritableMap makeNativeMap(Map<String, Object> map) {
    WritableNativeMap result = new WritableNativeMap();
    if (map != null) map.forEach((k, v) -> result.values.put(k, fromJava(v)));
    return result;
  }

  public static WritableArray makeNativeArray(List<?> list) {
    WritableNativeArray result = new WritableNativeArray();
    if (list != null) list.forEach(v -> result.values.add(fromJava(v)));
    return result;
  }

  @SuppressWarnings("unchecked")
  private static Object fromJava(Object v) {
    if (v instanceof Map) return makeNativeMap((Map<String, Object>) v);
    if (v instanceof List) return makeNativeArray((List<?>) v);
    if (v instanceof Number) return ((Number) v).doubleValue();
    return v;
  }
}
