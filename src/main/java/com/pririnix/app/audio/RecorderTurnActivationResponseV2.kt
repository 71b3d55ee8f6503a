/*
 * Pairs an activation decision with a state string and rejects inconsistent pairs at construction.
 */
package com.pririnix.app.audio

data class RecorderTurnActivationResponseV2(
    val decision: RecorderTurnActivationDecisionV2,
    val state: String,
) {
    init {
        require(state in setOf("TURN_ACTIVE", "TURN_ACTIVATION_CONFLICT", "TURN_NOT_READY"))
        // ACTIVATED and REPLAY must go with TURN_ACTIVE and the other decisions must not, so
        // CONFLICT with TURN_ACTIVE throws.
        require((decision in setOf(RecorderTurnActivationDecisionV2.ACTIVATED, RecorderTurnActivationDecisionV2.REPLAY)) == (state == "TURN_ACTIVE"))
    }
}
