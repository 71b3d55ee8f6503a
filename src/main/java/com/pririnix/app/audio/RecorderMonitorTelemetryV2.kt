package com.pririnix.app.audio

/**
 * The level and observation facts of one monitor frame, without its audio or digests.
 * elapsedRealtimeMs is the monotonic time the read completed.
 */
internal data class RecorderMonitorTelemetryV2(
    val monitorSeq: Long,
    val audioByteLength: Long,
    val monitoredTotalAudioBytes: Long,
    val frameDurationMs: Long,
    val rawPeakInt16: Int,
    val rawRmsInt16: Int,
    val postGainPeakInt16: Int,
    val postGainRmsInt16: Int,
    val clippedSampleCount: Int,
    val appliedGain1000: Int,
    val zeroRatio1000: Int,
    val clientSilenced: Boolean?,
    val clientSilencedObservationState: String,
    val readError: Boolean,
    val readErrorObservationState: String,
    val elapsedRealtimeMs: Long,
)
