/*
 * Bundles a registry key, coordinator id, revision and two operation keys as one value.
 */
package com.pririnix.app.audio

data class Ack(
  val registryKey: String,
  val coordinatorId: String,
  val revision: Long,
  val operationKey: String,
  val evidenceOperationKey: String,
)
