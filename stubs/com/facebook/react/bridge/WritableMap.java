package com.facebook.react.bridge;

/** Stand-in for React Native (the host, not served here): only the members that ExoPlayerModule calls. */
public interface WritableMap extends ReadableMap {
  void putString(String key, String value);

  void putBoolean(String key, boolean value);

  void putDouble(String key, double value);

  void putMap(String key, ReadableMap value);
}
