// Stand-in for React Native (the host that loads these modules; its runtime is native and cannot run on the JVM).
package com.facebook.react.bridge;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** A map kept in Java: what Arguments.createMap gives here, and what the host hands in. */
public class JavaOnlyMap implements WritableMap {
  private final Map<String, Object> values = new LinkedHashMap<>();

  static ReadableType typeOf(Object value) {
    if (value == null) return ReadableType.Null;
    if (value instanceof Boolean) return ReadableType.Boolean;
    if (value instanceof Number) return ReadableType.Number;
    if (value instanceof String) return ReadableType.String;
    if (value instanceof ReadableMap) return ReadableType.Map;
    if (value instanceof ReadableArray) return ReadableType.Array;
    throw new IllegalArgumentException("not a bridge value: " + value.getClass());
  }

  private Object present(String name) {
    if (!values.containsKey(name)) throw new NoSuchKeyException(name);
    return values.get(name);
  }

  private Number number(String name) {
    Object value = present(name);
    if (!(value instanceof Number)) throw new UnexpectedNativeTypeException(name + " is not a number");
    return (Number) value;
  }

  @Override public boolean hasKey(String name) { return values.containsKey(name); }
  @Override public boolean isNull(String name) { return values.get(name) == null; }
  /**
   * A missing key throws NoSuchKeyException and a wrong type throws UnexpectedNativeTypeException
   * in this stub. React Native's JavaOnlyMap only casts the stored value, failing with
   * NullPointerException or ClassCastException instead.
   */
  @Override public boolean getBoolean(String name) {
    Object value = present(name);
    if (!(value instanceof Boolean)) throw new UnexpectedNativeTypeException(name + " is not a boolean");
    return (Boolean) value;
  }
  @Override public double getDouble(String name) { return number(name).doubleValue(); }
  @Override public int getInt(String name) { return number(name).intValue(); }
  @Override public String getString(String name) {
    Object value = values.get(name);
    if (value != null && !(value instanceof String)) throw new UnexpectedNativeTypeException(name + " is not a string");
    return (String) value;
  }
  @Override public ReadableArray getArray(String name) { return (ReadableArray) values.get(name); }
  @Override public ReadableMap getMap(String name) { return (ReadableMap) values.get(name); }
  /**
   * A missing key throws NoSuchKeyException in this stub, unlike React Native's JavaOnlyMap, which
   * returns ReadableType.Null.
   */
  @Override public ReadableType getType(String name) { return typeOf(present(name)); }

  @Override public ReadableMapKeySetIterator keySetIterator() {
    final Iterator<String> keys = values.keySet().iterator();
    return new ReadableMapKeySetIterator() {
      @Override public boolean hasNextKey() { return keys.hasNext(); }
      @Override public String nextKey() { return keys.next(); }
    };
  }

  @Override public void putNull(String key) { values.put(key, null); }
  @Override public void putBoolean(String key, boolean value) { values.put(key, value); }
  @Override public void putDouble(String key, double value) { values.put(key, value); }
  @Override public void putInt(String key, int value) { values.put(key, value); }
  @Override public void putString(String key, String value) { values.put(key, value); }
  @Override public void putArray(String key, ReadableArray value) { values.put(key, value); }
  @Override public void putMap(String key, ReadableMap value) { values.put(key, value); }
}
