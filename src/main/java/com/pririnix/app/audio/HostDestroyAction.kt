/*
 * When invoked, sets the module's latch override to zero with no owner and then tears down its
 * recorder.
 */
package com.pririnix.app.audio

internal class HostDestroyAction(
  private val module: AudioStreamModule,
) : () -> Unit {
  override fun invoke() {
    module.setLatchOverride(0, LatchOverrideState.OWNER_NONE)
    module.teardownRecorder()
  }
}
