/*
 * Closed set of recorder side effects, each subclass holding the request, lease or frame it acts
 * on, so a when over it can be exhaustive.
 */
package com.pririnix.app.audio

sealed class RecorderEffectV2 {
  data class OpenRecorder(val request: RecorderOpenRequestV2) : RecorderEffectV2()
  data class CloseRecorder(val request: RecorderCloseRequestV2) : RecorderEffectV2()
  data class StartReader(val lease: RecorderReaderLeaseV2) : RecorderEffectV2()
  data class StopAndDrain(val operation: RecorderStopOperationV2) : RecorderEffectV2()
  data class ResolveCancelledOpen(val request: CancelledOpenReleaseRequestV2) : RecorderEffectV2()

  /**
   * A generation-tagged snapshot of both capture leases, either of which may be null, plus the
   * permission and ownership flags.
   */
  data class CaptureLeaseSignal(
    val signalGeneration: Long,
    val ownerLease: RecorderOwnerLeaseV2?,
    val playbackLease: PlaybackCaptureLeaseV2?,
    val capturePermitted: Boolean,
    val captureOwned: Boolean,
  ) : RecorderEffectV2()

  data class DeliverFrame(val frame: RecorderFrameV2) : RecorderEffectV2()
}
