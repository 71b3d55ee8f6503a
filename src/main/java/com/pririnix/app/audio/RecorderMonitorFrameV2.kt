package com.pririnix.app.audio

/**
 * A data class with defaults on the last seven fields, so constructors may omit them.
 * clientSilenced defaults to null while readError defaults to false and its observation state to
 * "OBSERVED", so an omitted silenced value stays unknown.
 */
data class RecorderMonitorFrameV2(
    val monitorSeq: Long,
    val audioByteLength: Long,
    val audioBase64: String,
    val rawPeakInt16: Int,
    val rawRmsInt16: Int,
    val postGainPeakInt16: Int,
    val postGainRmsInt16: Int,
    val clippedSampleCount: Int,
    val appliedGain1000: Int,
    val zeroRatio1000: Int,
    val monitoredTotalAudioBytes: Long,
    val rawChunkSha256: String,
    val acceptedThroughRawAudioSha256: String,
    val readStartedAtMonotonicMs: Long,
    val readCompletedAtMonotonicMs: Long,
    val frameDurationMs: Long,
    val clientSilencedObservationState: String,
    val clientSilenced: Boolean? = null,
    val readError: Boolean = false,
    val readErrorObservationState: String = "OBSERVED",
    val signalFingerprint64: Long = 0L,
    val sampleTransitionCount: Int = 0,
    val sampleCount: Int = 0,
    val sampleMeanInt16: Int = 0,
) {
    /** The monitor sequence numbers the microphone stream; no other stream counter exists. */
    val microphoneStreamSequence: Long get() = monitorSeq

    /** Frames the read should hold: one per sample in this mono capture. */
    val expectedSourceFrameCount: Int get() = sampleCount

    val totalSamples: Int get() = sampleCount

    /** Rebuilt from the ratio, so it is exact only to the nearest thousandth of the samples. */
    val zeroSamples: Int get() = zeroRatio1000 * sampleCount / 1000
}
