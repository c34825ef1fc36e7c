package com.facebook.react.bridge;

/** Stand-in for React Native (the host, not served here): only the members that ExoPlayerModule calls. */
public interface Promise {
  void resolve(Object value);

  void reject(String code, String message);

  void reject(String code, String message, Throwable throwable);
}
