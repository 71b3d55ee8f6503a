/*
 * Pairs a registry decision with a durable revision counter.
 */
package com.pririnix.app.audio

data class TurnTxnRegistryResultV2(
    val decision: TurnTxnRegistryDecisionV2,
    val durableRevision: Long,
)
