// Stand-in for React Native's ReactApplicationContext: an Android ContextWrapper over the
// application. The JS side is whatever emitter the host (the example or a test) hands in.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

public class ReactApplicationContext extends ContextWrapper {
  private final DeviceEventManagerModule.RCTDeviceEventEmitter jsEmitter;

  public ReactApplicationContext(Context base, DeviceEventManagerModule.RCTDeviceEventEmitter jsEmitter) {
    super(base);
    this.jsEmitter = jsEmitter;
  }

  /**
   * Only RCTDeviceEventEmitter can be had here; other interfaces fail the cast, unlike React
   * Native.
   */
  public <T> T getJSModule(Class<T> moduleInterface) {
    return moduleInterface.cast(jsEmitter);
  }
}
