// Stand-in for React Native (the host that loads these modules; its runtime is native and cannot run on the JVM).
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import java.util.List;

/** What an app hands the host so that it creates the app's native modules. */
public interface ReactPackage {
  /**
   * React Native's ReactPackage also declares createViewManagers; this stub declares only
   * createNativeModules.
   */
  List<NativeModule> createNativeModules(ReactApplicationContext reactContext);
}
