package com.facebook.react.modules.core;

/** Stand-in for React Native (the host, not served here): only the members that ExoPlayerModule calls. */
public final class DeviceEventManagerModule {
  public interface RCTDeviceEventEmitter {
    void emit(String eventName, Object data);
  }
}
