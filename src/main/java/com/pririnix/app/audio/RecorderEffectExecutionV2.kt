/*
 * Holds the resulting coordinator state, executed and accepted flags, and a rejection that
 * defaults to null.
 */
package com.pririnix.app.audio

data class RecorderEffectExecutionV2(
  val state: RecorderCoordinatorStateV2,
  val executed: Boolean,
  val accepted: Boolean,
  val rejection: RecorderRejectionV2? = null,
)
