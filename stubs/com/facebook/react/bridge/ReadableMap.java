package com.facebook.react.bridge;

import java.util.HashMap;

/** Stand-in for React Native (the host, not served here): only the members that ExoPlayerModule calls. */
public interface ReadableMap {
  boolean hasKey(String name);

  /** Null when the key is missing. */
  String getString(String name);

  /** Throws when the key is missing, as there is no null boolean. */
  boolean getBoolean(String name);

  double getDouble(String name);

  /** Null when the key is missing. */
  ReadableMap getMap(String name);

  HashMap<String, Object> toHashMap();
}
