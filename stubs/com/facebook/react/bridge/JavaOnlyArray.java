// Stand-in for React Native (the host that loads these modules; its runtime is native and cannot run on the JVM).
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

/** An array kept in Java: what Arguments.createArray gives here, and what the host hands in. */
public class JavaOnlyArray implements WritableArray {
  private final List<Object> values = new ArrayList<>();

  private Number number(int index) {
    Object value = values.get(index);
    if (!(value instanceof Number)) throw new UnexpectedNativeTypeException(index + " is not a number");
    return (Number) value;
  }

  @Override public int size() { return values.size(); }
  @Override public boolean isNull(int index) { return values.get(index) == null; }
  @Override public boolean getBoolean(int index) { return (Boolean) values.get(index); }
  @Override public double getDouble(int index) { return number(index).doubleValue(); }
  @Override public int getInt(int index) { return number(index).intValue(); }
  @Override public String getString(int index) { return (String) values.get(index); }
  @Override public ReadableArray getArray(int index) { return (ReadableArray) values.get(index); }
  @Override public ReadableMap getMap(int index) { return (ReadableMap) values.get(index); }
  @Override public ReadableType getType(int index) { return JavaOnlyMap.typeOf(values.get(index)); }

  @Override public void pushNull() { values.add(null); }
  @Override public void pushBoolean(boolean value) { values.add(value); }
  @Override public void pushDouble(double value) { values.add(value); }
  @Override public void pushInt(int value) { values.add(value); }
  @Override public void pushString(String value) { values.add(value); }
  @Override public void pushArray(ReadableArray array) { values.add(array); }
  @Override public void pushMap(ReadableMap map) { values.add(map); }
}
