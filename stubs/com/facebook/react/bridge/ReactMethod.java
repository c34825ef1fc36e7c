package com.facebook.react.bridge;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for React Native (the host, not served here): only the members that ExoPlayerModule calls. */
@Retention(RetentionPolicy.RUNTIME)
public @interface ReactMethod {}
