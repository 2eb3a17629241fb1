// Stand-in for React Native's WritableMap.
package com.facebook.react.bridge;

public class WritableMap extends ReadableMap {
  public void putNull(String key) {
    values.put(key, null);
  }

  /**
   * Stored as an Integer here, while React Native keeps every number as a double, so its maps hand
   * an int back as a Double.
   */
  public void putInt(String key, int value) {
    values.put(key, value);
  }

  public void putDouble(String key, double value) {
    values.put(key, value);
  }

  public void putBoolean(String key, boolean value) {
    values.put(key, value);
  }

  public void putArray(String key, ReadableArray value) {
    values.put(key, value);
  }

  public void putString(String key, String value) {
    values.put(key, value);
  }

  public void putMap(String key, ReadableMap value) {
    values.put(key, value);
  }
}
