/*
 * Registers RNMessageModule with React Native and provides no view managers; each
 * createNativeModules call builds a new module and keeps the latest in mModule.
 */
package com.telvotec;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RNMessagePackage implements ReactPackage
{
  /**
   * Public so app code can reach the module; null until createNativeModules runs.
   */
  public RNMessageModule mModule;

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext)
  {
    List<NativeModule> modules = new ArrayList<>();
    mModule = new RNMessageModule(reactContext);
    modules.add(mModule);
    return modules;
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
