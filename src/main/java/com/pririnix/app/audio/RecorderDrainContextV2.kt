/*
 * Bundles one drain's turn and capture generations, audio format and starting cursor; minVoicedMs
 * defaults from RecorderCaptureBufferV2.
 */
package com.pririnix.app.audio

data class RecorderDrainContextV2(
  val clientTurnId: String,
  val turnGeneration: Long,
  val nativeCaptureGeneration: Long,
  val audioFormat: RecorderAudioFormatV2,
  val initialAudioCursor: RecorderAudioCursorV2,
  val minVoicedMs: Long = RecorderCaptureBufferV2.DEFAULT_MIN_VOICED_MS,
)
