/*
 * Callback that resets the module's latch override to zero with no owner, then tears the recorder
 * down.
 */
package com.pririnix.app.audio

/** 停止独占录音时的清理:清零 latch 覆盖并拆除 recorder。 */
internal class StopRecordingOwnedCleanup(
  private val module: AudioStreamModule,
) : () -> Unit {
  override fun invoke() {
    module.setLatchOverride(0, LatchOverrideState.OWNER_NONE)
    module.teardownRecorder()
  }
}
