// Stand-in for React Native (the host that loads these modules; its runtime is native and cannot run on the JVM).
package com.facebook.react.modules.core;

public final class DeviceEventManagerModule {
  private DeviceEventManagerModule() {}

  /** The JS module that receives device events. */
  public interface RCTDeviceEventEmitter {
    void emit(String eventName, Object data);
  }
}
