package com.facebook.react.uimanager;

/** Stand-in for React Native (the host, not served here): only the members that ExoPlayerModule calls. */
public abstract class ViewManager<T, C> {}
