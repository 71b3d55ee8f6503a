/*
 * Callback that resets the module's latch override to zero with no owner, then tears the recorder
 * down.
 */
package com.pririnix.app.audio

/** 启动独占录音时的回滚:清零 latch 覆盖并拆除 recorder。 */
internal class StartRecordingOwnedRollback(
  private val module: AudioStreamModule,
) : () -> Unit {
  override fun invoke() {
    module.setLatchOverride(0, LatchOverrideState.OWNER_NONE)
    module.teardownRecorder()
  }
}
