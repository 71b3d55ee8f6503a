// Stand-in for React Native (the host that loads these modules; its runtime is native and cannot run on the JVM).
package com.facebook.react.bridge;

import android.app.Activity;
import java.util.Map;

/** The base of a native module: the host calls initialize() once and invalidate() at teardown. */
public abstract class ReactContextBaseJavaModule implements NativeModule {
  /**
   * React Native's class also offers getReactApplicationContext; this stub keeps the context
   * private, so subclasses reach it only through getCurrentActivity.
   */
  private final ReactApplicationContext reactApplicationContext;

  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    this.reactApplicationContext = reactContext;
  }

  public Activity getCurrentActivity() {
    return reactApplicationContext.getCurrentActivity();
  }

  public Map<String, Object> getConstants() {
    return null;
  }

  public void initialize() {}

  public void invalidate() {}
}
