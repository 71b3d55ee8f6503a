/*
 * Carries the same fields as the claim type but is publicly constructible with value equality.
 */
package com.pririnix.app.audio

data class RecorderEffectEnvelopeV2(
  val effectId: Long,
  val issuedGeneration: Long,
  val effect: RecorderEffectV2,
)
