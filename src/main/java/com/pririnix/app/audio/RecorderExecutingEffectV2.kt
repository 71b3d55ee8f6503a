/*
 * Tracks an in-flight effect envelope with commit and cancel flags, both starting false.
 */
package com.pririnix.app.audio

data class RecorderExecutingEffectV2(
  val envelope: RecorderEffectEnvelopeV2,
  val sideEffectCommitted: Boolean = false,
  val cancelled: Boolean = false,
)
