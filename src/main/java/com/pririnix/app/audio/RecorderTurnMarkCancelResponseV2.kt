/*
 * Reports a cancel outcome and whether a physical turn mark existed.
 */
package com.pririnix.app.audio

data class RecorderTurnMarkCancelResponseV2(
    val decision: RecorderTurnMarkCancelDecisionV2,
    val physicalTurnMarked: Boolean,
    val transportActivated: Boolean = false,
) {
    init {
        // Passing true here throws, so a cancel response never reports an activated transport.
        require(!transportActivated) { "cancel cannot report an activated transport" }
    }
}
