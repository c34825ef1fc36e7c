package com.facebook.react.bridge;

import androidx.annotation.Nullable;

/** Stand-in for React Native (the host, not served here): only the members that ExoPlayerModule calls. */
public interface ReadableArray {
  int size();

  /** Null when the entry is null. */
  @Nullable
  ReadableMap getMap(int index);
}
