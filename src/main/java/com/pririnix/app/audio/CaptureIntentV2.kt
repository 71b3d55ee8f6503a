/*
 * Declares four capture intent constants, from NONE through PAUSED.
 */
package com.pririnix.app.audio

/** 录音捕获意图。 */
enum class CaptureIntentV2 {
  NONE,
  PREWARM,
  ACTIVE,
  PAUSED
}
