package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

/** Stand-in for React Native (the host, not served here): only the members that ExoPlayerModule calls. */
public class ReactApplicationContext extends ContextWrapper {
  private final DeviceEventManagerModule.RCTDeviceEventEmitter jsEvents;

  /** jsEvents is the JS side: it receives every event the module emits. */
  public ReactApplicationContext(Context base, DeviceEventManagerModule.RCTDeviceEventEmitter jsEvents) {
    super(base);
    this.jsEvents = jsEvents;
  }

  public <T> T getJSModule(Class<T> jsInterface) {
    return jsInterface.cast(jsEvents);
  }
}
