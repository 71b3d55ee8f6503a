/*
 * Copies a monitor frame into a telemetry record, keeping its levels, counts, observation states
 * and completion time while leaving out the audio base64, both SHA-256 digests and the read start
 * time.
 */
package com.pririnix.app.audio

/** Reduces a monitor frame to telemetry that carries no audio bytes and no audio digests. */
internal object RecorderTelemetrySanitizerV2 {
    /**
     * Copies one field to one field, except that elapsedRealtimeMs takes the read completion time.
     * A field added to the frame stays out of telemetry until it is copied here.
     */
    fun monitorTelemetry(frame: RecorderMonitorFrameV2): RecorderMonitorTelemetryV2 =
        RecorderMonitorTelemetryV2(
            monitorSeq = frame.monitorSeq,
            audioByteLength = frame.audioByteLength,
            monitoredTotalAudioBytes = frame.monitoredTotalAudioBytes,
            frameDurationMs = frame.frameDurationMs,
            rawPeakInt16 = frame.rawPeakInt16,
            rawRmsInt16 = frame.rawRmsInt16,
            postGainPeakInt16 = frame.postGainPeakInt16,
            postGainRmsInt16 = frame.postGainRmsInt16,
            clippedSampleCount = frame.clippedSampleCount,
            appliedGain1000 = frame.appliedGain1000,
            zeroRatio1000 = frame.zeroRatio1000,
            clientSilenced = frame.clientSilenced,
            clientSilencedObservationState = frame.clientSilencedObservationState,
            readError = frame.readError,
            readErrorObservationState = frame.readErrorObservationState,
            elapsedRealtimeMs = frame.readCompletedAtMonotonicMs,
        )
}
