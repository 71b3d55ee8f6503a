/*
 * Bundles a prepared checkpoint with an expected revision and a mutation kind, key and
 * fingerprint.
 */
package com.pririnix.app.audio

data class MutationRequest(
  val checkpoint: TurnTxnPreparedCheckpointV2,
  val expectedRevision: Long,
  val mutationKind: String,
  val mutationKey: String,
  val fingerprint: String,
)
