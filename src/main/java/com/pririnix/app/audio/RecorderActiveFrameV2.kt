/*
 * Carries one captured audio frame as Base64 text, with raw and post-gain int16 level statistics,
 * byte totals and SHA-256 hashes, and monotonic read timing; the read-error flag defaults to false
 * and its state to OBSERVED.
 */
package com.pririnix.app.audio

data class RecorderActiveFrameV2(
  val activeFrameSeq: Long,
  val audioByteLength: Long,
  val audioBase64: String,
  val rawPeakInt16: Int,
  val rawRmsInt16: Int,
  val postGainPeakInt16: Int,
  val postGainRmsInt16: Int,
  val clippedSampleCount: Int,
  val appliedGain1000: Int,
  val zeroRatio1000: Int,
  val capturedRawTotalAudioBytes: Long,
  val rawChunkSha256: String,
  val acceptedThroughRawAudioSha256: String,
  val readStartedAtMonotonicMs: Long,
  val readCompletedAtMonotonicMs: Long,
  val frameDurationMs: Long,
  val clientSilencedObservationState: String,
  val clientSilenced: Boolean? = null,
  val readError: Boolean = false,
  val readErrorObservationState: String = "OBSERVED",
)
