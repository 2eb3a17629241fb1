// Stand-in for React Native's WritableArray.
package com.facebook.react.bridge;

public class WritableArray extends ReadableArray {
  /**
   * Only pushMap exists here; React Native also pushes strings, numbers and other values.
   */
  public void pushMap(ReadableMap map) {
    values.add(map);
  }
}
