/*
 * Defines the calls a physical recorder adapter makes back to its owner. These cover dispatching
 * commands, checking whether an open plan is still allowed, and emitting drained, active and
 * monitor audio frames. They also report lease changes, turn-mark outcomes, telemetry, diagnostics
 * and incidents. The source-health, turn-mark and diagnostic hooks default to doing nothing.
 */
package com.pririnix.app.audio

interface RecorderPhysicalAdapterCallbacksV2 {
    fun dispatch(command: RecorderCommandV2): Boolean
    fun openPlanStillAuthorized(request: RecorderOpenRequestV2): Boolean
    fun sourceHealthValidated(telemetry: RecorderOpenTelemetryV2) = Unit
    fun sourceHealthReopened(telemetry: RecorderOpenTelemetryV2) = Unit
    /**
     * By default the action is not run and false is returned, so an implementation that does not
     * override this never performs internal transitions.
     */
    fun runInternalTransitionIfAuthorized(action: () -> Boolean): Boolean = false
    fun emitFrame(chunk: RecorderDrainedAudioChunkV2)
    fun emitActiveFrame(frame: RecorderActiveFrameV2)
    fun emitMonitorFrame(frame: RecorderMonitorFrameV2)
    fun captureLeaseChanged(effect: RecorderEffectV2.CaptureLeaseSignal)
    fun turnMarkPrepared(request: RecorderTurnMarkRequestV2, response: RecorderTurnMarkResponseV2) = Unit
    fun turnMarkFailed(request: RecorderTurnMarkRequestV2, failureCode: String) = Unit
    fun telemetry(snapshot: RecorderRuntimeTelemetryV2)
    fun diagnostic(eventName: String, fields: Map<String, NativeVoiceDiagnosticValueV2>) = Unit
    fun incident(stage: String, message: String)
}
