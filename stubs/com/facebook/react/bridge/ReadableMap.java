// Stand-in for React Native (the host that loads these modules; its runtime is native and cannot run on the JVM).
package com.facebook.react.bridge;

/** A JS object handed to native code. */
public interface ReadableMap {
  boolean hasKey(String name);

  boolean isNull(String name);

  boolean getBoolean(String name);

  double getDouble(String name);

  int getInt(String name);

  String getString(String name);

  ReadableArray getArray(String name);

  ReadableMap getMap(String name);

  ReadableType getType(String name);

  ReadableMapKeySetIterator keySetIterator();
}
