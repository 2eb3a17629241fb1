// Stand-in for React Native's ViewManager: the module provides no views, so nothing is in it.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
