/*
 * Describes one drained audio chunk, plus the cumulative accepted byte count and hash through it.
 */
package com.pririnix.app.audio

data class RecorderDrainedAudioChunkV2(
  val audioSeq: Long,
  val audioByteLength: Long,
  val audioBase64: String,
  val chunkSha256: String,
  val acceptedThroughTotalAudioBytes: Long,
  val acceptedThroughAudioSha256: String,
)
