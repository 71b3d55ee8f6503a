/*
 * Groups a load outcome with an optional durable owner coordinator id and an optional adopted
 * checkpoint JSON.
 */
package com.pririnix.app.audio

data class TurnTxnRegistryLoadResultV2(
    val outcome: TurnTxnRegistryLoadOutcomeV2,
    val durableOwnerCoordinatorId: String?,
    val adoptedCheckpointJson: String?,
)
