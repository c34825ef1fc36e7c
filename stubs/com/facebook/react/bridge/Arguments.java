package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Stand-in for React Native (the host, not served here): only the members that ExoPlayerModule
 * calls. Maps and arrays are plain Java collections in place of the bridge's native ones.
 */
public final class Arguments {
  private Arguments() {}

  public static WritableMap createMap() {
    return new MapImpl();
  }

  public static WritableArray createArray() {
    return new ArrayImpl();
  }

  private static final class MapImpl implements WritableMap {
    private final HashMap<String, Object> values = new HashMap<>();

    @Override public boolean hasKey(String name) { return values.containsKey(name); }
    @Override public String getString(String name) { return (String) values.get(name); }
    /**
     * An absent or null key fails here with a NullPointerException from unboxing, where React
     * Native's own map throws NoSuchKeyException.
     */
    @Override public boolean getBoolean(String name) { return (Boolean) values.get(name); }
    @Override public double getDouble(String name) { return ((Number) values.get(name)).doubleValue(); }
    @Override public ReadableMap getMap(String name) { return (ReadableMap) values.get(name); }
    @Override public HashMap<String, Object> toHashMap() { return new HashMap<>(values); }
    @Override public void putString(String key, String value) { values.put(key, value); }
    @Override public void putBoolean(String key, boolean value) { values.put(key, value); }
    @Override public void putDouble(String key, double value) { values.put(key, value); }
    @Override public void putMap(String key, ReadableMap value) { values.put(key, value); }
    @Override public String toString() { return values.toString(); }
  }

  private static final class ArrayImpl implements WritableArray {
    private final List<ReadableMap> values = new ArrayList<>();

    @Override public int size() { return values.size(); }
    @Override public ReadableMap getMap(int index) { return values.get(index); }
    @Override public void pushMap(ReadableMap map) { values.add(map); }
    @Override public String toString() { return values.toString(); }
  }
}
