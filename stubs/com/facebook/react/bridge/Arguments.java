// Stand-in for React Native (the host that loads these modules; its runtime is native and cannot run on the JVM).
package com.facebook.react.bridge;

public final class Arguments {
  private Arguments() {}

  public static WritableMap createMap() {
    // React Native returns a native-backed map here; this stub returns a JavaOnlyMap.
    return new JavaOnlyMap();
  }

  public static WritableArray createArray() {
    return new JavaOnlyArray();
  }
}
