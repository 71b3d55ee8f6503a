/*
 * Pairs an effect run outcome with a message that is empty by default; STARTED and COMPLETED are
 * shared instances without a message.
 */
package com.pririnix.app.audio

data class RecorderEffectRunResultV2(
  val outcome: RecorderEffectRunOutcomeV2,
  val message: String = "",
) {
  companion object {
    val STARTED = RecorderEffectRunResultV2(RecorderEffectRunOutcomeV2.STARTED)
    val COMPLETED = RecorderEffectRunResultV2(RecorderEffectRunOutcomeV2.COMPLETED)

    /**
     * Failure and timeout results always carry the caller's message, unlike the shared instances.
     */
    fun failed(message: String): RecorderEffectRunResultV2 =
      RecorderEffectRunResultV2(RecorderEffectRunOutcomeV2.FAILED, message)

    fun timedOut(message: String): RecorderEffectRunResultV2 =
      RecorderEffectRunResultV2(RecorderEffectRunOutcomeV2.TIMED_OUT, message)
  }
}
