/*
 * Wraps a React Native Promise so that each reject overload written here deletes the given file
 * before it passes the same arguments on to the wrapped promise. Resolve and every other member
 * not overridden go straight to the wrapped promise through Kotlin interface delegation. As a
 * result, the file stays in place when the promise resolves, and it is removed whenever one of
 * these reject paths runs.
 */
package com.pririnix.app.audio

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import java.io.File

// Forwards to the wrapped promise; every rejection first deletes the file.
class DeleteFileOnRejectPromise(
  private val promise: Promise,
  private val file: File,
) : Promise by promise {
  override fun reject(code: String?, message: String?) {
    // Deletion runs before forwarding, so the file is already gone by the time the rejection
    // reaches the wrapped promise.
    cleanup()
    promise.reject(code, message)
  }

  override fun reject(code: String?, throwable: Throwable?) {
    cleanup()
    promise.reject(code, throwable)
  }

  override fun reject(code: String?, message: String?, throwable: Throwable?) {
    cleanup()
    promise.reject(code, message, throwable)
  }

  override fun reject(throwable: Throwable?) {
    cleanup()
    promise.reject(throwable)
  }

  override fun reject(throwable: Throwable?, userInfo: WritableMap?) {
    cleanup()
    promise.reject(throwable, userInfo)
  }

  /**
   * This overload and the one at the code-message-userInfo signature take a non-null userInfo,
   * unlike the other userInfo overloads.
   */
  override fun reject(code: String?, userInfo: WritableMap) {
    cleanup()
    promise.reject(code, userInfo)
  }

  override fun reject(code: String?, throwable: Throwable?, userInfo: WritableMap?) {
    cleanup()
    promise.reject(code, throwable, userInfo)
  }

  override fun reject(code: String?, message: String?, userInfo: WritableMap) {
    cleanup()
    promise.reject(code, message, userInfo)
  }

  override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) {
    cleanup()
    promise.reject(code, message, throwable, userInfo)
  }

  override fun reject(message: String?) {
    cleanup()
    promise.reject(message)
  }

  /**
   * Called by every overload here. If the file is missing, delete returns false and that result is
   * ignored. A thrown exception is swallowed, so the rejection still goes through.
   */
  private fun cleanup() {
    try {
      file.delete()
    } catch (_: Exception) {
      // deletion is best effort; the rejection is still forwarded
    }
  }
}
