// Stand-in for React Native (the host that loads these modules; its runtime is native and cannot run on the JVM).
package com.facebook.react.bridge;

/** Thrown when a value is read as another type than the one it holds. */
public class UnexpectedNativeTypeException extends RuntimeException {
  public UnexpectedNativeTypeException(String message) {
    super(message);
  }
}
