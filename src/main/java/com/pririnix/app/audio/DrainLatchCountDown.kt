/*
 * Wraps a CountDownLatch as a no-argument callback; each invocation decrements the latch count
 * once.
 */
package com.pririnix.app.audio

import java.util.concurrent.CountDownLatch

/** 队列 drain 到达此处时释放等待中的 latch。 */
internal class DrainLatchCountDown(
  private val latch: CountDownLatch,
) : () -> Unit {
  override fun invoke() {
    latch.countDown()
  }
}
