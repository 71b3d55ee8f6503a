/*
 * Immutable record of a capture: last sequence, byte total, optional digest, durations, stop
 * classification and drained chunks.
 */
package com.pririnix.app.audio

data class RecorderCaptureSnapshotV2(
    val lastAudioSeq: Long?,
    val totalAudioBytes: Long,
    val audioSha256: String?,
    val capturedDurationMs: Long,
    val voicedEvidenceMs: Long,
    val classification: RecorderStopClassificationV2,
    val chunks: List<RecorderDrainedAudioChunkV2>,
)
