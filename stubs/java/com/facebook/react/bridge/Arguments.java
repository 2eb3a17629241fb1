// Stand-in for React Native's Arguments: makes the maps and arrays that cross the bridge.
package com.facebook.react.bridge;

import java.util.List;
import java.util.Map;

public class Arguments {
  public static WritableMap createMap() {
    return new WritableMap();
  }

  public static WritableArray createArray() {
    return new WritableArray();
  }

  /** Turns a JS object, as plain Java maps, lists and values, into a map that crosses the bridge. */
  public static WritableMap makeNativeMap(Map<String, Object> objects) {
    WritableMap map = new WritableMap();
    for (Map.Entry<String, Object> entry : objects.entrySet()) {
      map.values.put(entry.getKey(), toNative(entry.getValue()));
    }
    return map;
  }

  public static WritableArray makeNativeArray(List<?> objects) {
    WritableArray array = new WritableArray();
    for (Object value : objects) {
      array.values.add(toNative(value));
    }
    return array;
  }

  @SuppressWarnings("unchecked")
  private static Object toNative(Object value) {
    if (value instanceof Map) {
      return makeNativeMap((Map<String, Object>) value);
    }
    return value instanceof List ? makeNativeArray((List<?>) value) : value;
  }

  /** Turns a map or array that crossed the bridge back into plain Java maps and lists. */
  public static Object toJava(Object value) {
    if (value instanceof ReadableMap) {
      return ((ReadableMap) value).toHashMap();
    }
    return value instanceof ReadableArray ? ((ReadableArray) value).toArrayList() : value;
  }
}
