/*
 * Declares the callbacks a recorder session uses to deliver drained audio chunks, telemetry,
 * active and monitor frames, lifecycle signals, incidents and stop manifests. Source-health,
 * turn-mark and diagnostic callbacks have empty default bodies, so implementers may leave them
 * out; every other callback must be implemented.
 */
package com.pririnix.app.audio

/** Listener for audio frames, lifecycle events and stop manifests. */
internal interface RecorderSessionListenerV2 {
    fun onFrame(chunk: RecorderDrainedAudioChunkV2)
    fun onTelemetry(snapshot: RecorderRuntimeTelemetryV2)
    fun onActiveFrame(frame: RecorderActiveFrameV2)
    fun onMonitorFrame(frame: RecorderMonitorFrameV2)
    fun onCaptureLeaseChanged(effect: RecorderEffectV2.CaptureLeaseSignal)
    fun onRecorderOpened(telemetry: RecorderOpenTelemetryV2)
    fun onReaderStarted(telemetry: RecorderOpenTelemetryV2)
    fun onSourceHealthValidated(telemetry: RecorderOpenTelemetryV2) {}
    fun onSourceHealthReopened(telemetry: RecorderOpenTelemetryV2) {}
    fun onTurnMarkPrepared(
        request: RecorderTurnMarkRequestV2,
        response: RecorderTurnMarkResponseV2
    ) {}
    fun onTurnMarkFailed(request: RecorderTurnMarkRequestV2, failureCode: String) {}
    fun onIncident(stage: String, message: String)
    fun onDiagnostic(
        eventName: String,
        fields: Map<String, NativeVoiceDiagnosticValueV2>
    ) {}
    fun onManifest(manifest: RecorderStopManifestV2)
    fun onPhysicalReleaseConfirmed()
}
