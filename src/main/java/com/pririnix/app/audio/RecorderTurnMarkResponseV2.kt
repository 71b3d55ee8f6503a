/*
 * Pairs a turn-mark decision with its optional result.
 */
package com.pririnix.app.audio

data class RecorderTurnMarkResponseV2(
    val decision: RecorderTurnMarkDecisionV2,
    val result: RecorderTurnMarkResultV2?,
) {
    init {
        // A result is required exactly for NEW and REPLAY, and forbidden for every other decision.
        require((decision in setOf(RecorderTurnMarkDecisionV2.NEW, RecorderTurnMarkDecisionV2.REPLAY)) == (result != null))
    }
}
