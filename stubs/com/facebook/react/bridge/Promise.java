// Stand-in for React Native (the host that loads these modules; its runtime is native and cannot run on the JVM).
package com.facebook.react.bridge;

/** The JS promise a method settles once. */
public interface Promise {
  void resolve(Object value);

  void reject(String code, String message);

  void reject(String code, Throwable throwable);

  void reject(String code, String message, Throwable throwable);

  void reject(Throwable throwable);

  void reject(Throwable throwable, WritableMap userInfo);

  void reject(String code, WritableMap userInfo);

  void reject(String code, Throwable throwable, WritableMap userInfo);

  void reject(String code, String message, WritableMap userInfo);

  void reject(String code, String message, Throwable throwable, WritableMap userInfo);

  @Deprecated
  void reject(String message);
}
