/*
 * Pairs an effect with its id and issuing generation; only module code constructs it.
 */
package com.pririnix.app.audio

class RecorderEffectClaimV2 internal constructor(
  val effectId: Long,
  val issuedGeneration: Long,
  val effect: RecorderEffectV2,
) {
  /**
   * The printed text leaves out issuedGeneration.
   */
  override fun toString(): String = "RecorderEffectClaimV2(effectId=$effectId, effect=$effect)"
}
