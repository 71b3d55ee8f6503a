/*
 * Describes a recorder failure by stage, message and generation, and flags whether it was a
 * timeout.
 */
package com.pririnix.app.audio

data class RecorderFailureV2(
  val stage: String,
  val message: String,
  val generation: Long,
  val timedOut: Boolean,
)
