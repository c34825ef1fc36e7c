package com.facebook.react.bridge;

/** Stand-in for React Native (the host, not served here): only the members that ExoPlayerModule calls. */
public abstract class ReactContextBaseJavaModule implements NativeModule {
  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {}

  /** The host calls this when the bridge is torn down. */
  public void onCatalystInstanceDestroy() {}
}
