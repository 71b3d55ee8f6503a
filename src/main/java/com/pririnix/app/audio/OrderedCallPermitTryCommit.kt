package com.pririnix.app.audio

/** Ordered-call wrapper 在执行前向 permit 请求 commit。 */
internal class OrderedCallPermitTryCommit(
  private val permit: BoundedRecorderPhysicalAdapterV2.AudioProcessingQueue.OrderedCallPermit,
) : () -> Boolean {
  /**
   * Returns the permit's own result; false means the commit was refused.
   */
  override fun invoke(): Boolean = permit.tryCommit()
}
