/*
 * Callback that resets the module's latch override to zero with no owner, then tears the recorder
 * down.
 */
package com.pririnix.app.audio

/** 撤销旧式独占录音后的清理:清零 latch 覆盖并拆除 recorder。 */
internal class RevokeLegacyOwnedRecordingCleanup(
  private val module: AudioStreamModule,
) : () -> Unit {
  override fun invoke() {
    module.setLatchOverride(0, LatchOverrideState.OWNER_NONE)
    module.teardownRecorder()
  }
}
