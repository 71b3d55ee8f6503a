/*
 * The three outcomes of a turn-transaction registry decision.
 */
package com.pririnix.app.audio

enum class TurnTxnRegistryDecisionV2 {
    NEW,
    REPLAY,
    CONFLICT,
}
