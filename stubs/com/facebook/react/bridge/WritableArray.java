package com.facebook.react.bridge;

/** Stand-in for React Native (the host, not served here): only the members that ExoPlayerModule calls. */
public interface WritableArray extends ReadableArray {
  void pushMap(ReadableMap map);
}
