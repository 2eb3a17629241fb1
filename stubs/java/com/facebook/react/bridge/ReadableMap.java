// Stand-in for React Native's ReadableMap: a plain Java map inside.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ReadableMap {
  final Map<String, Object> values = new LinkedHashMap<>();

  public String getString(String name) {
    return (String) values.get(name);
  }

  /**
   * Numbers keep their Java type, so an int stored by putInt reads back as an Integer; React
   * Native's own maps give every number back as a Double.
   */
  public HashMap<String, Object> toHashMap() {
    HashMap<String, Object> map = new HashMap<>();
    for (Map.Entry<String, Object> entry : values.entrySet()) {
      map.put(entry.getKey(), Arguments.toJava(entry.getValue()));
    }
    return map;
  }
}
