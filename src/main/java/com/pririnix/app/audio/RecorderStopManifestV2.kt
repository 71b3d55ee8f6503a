/*
 * Gathers in one immutable value what a stop produced: generation counters, release confirmation
 * and proof, audio totals and hash, timing evidence, a classification and drained chunks. It has
 * no init checks, so nothing here ties the fields together. minVoicedMs falls back to
 * RecorderCaptureBufferV2.DEFAULT_MIN_VOICED_MS when omitted.
 */
package com.pririnix.app.audio

data class RecorderStopManifestV2(
    val clientTurnId: String,
    val turnGeneration: Long,
    val nativeCaptureGeneration: Long,
    val releaseConfirmed: Boolean,
    val releaseToken: String?,
    val releaseProof: RecorderNativeReleaseProofV2?,
    val audioFormat: RecorderAudioFormatV2,
    val lastAudioSeq: Long?,
    val totalAudioBytes: Long,
    val audioSha256: String?,
    val capturedDurationMs: Long,
    val voicedEvidenceMs: Long,
    val classification: RecorderStopClassificationV2,
    val drainedChunks: List<RecorderDrainedAudioChunkV2>,
    val minVoicedMs: Long = RecorderCaptureBufferV2.DEFAULT_MIN_VOICED_MS
)
