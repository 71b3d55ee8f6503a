/*
 * Possible results of a turn-transaction registry load.
 */
package com.pririnix.app.audio

enum class TurnTxnRegistryLoadOutcomeV2 {
    ADOPTED,
    OWNER_ACTIVE,
    NOT_FOUND,
    FAILED,
}
