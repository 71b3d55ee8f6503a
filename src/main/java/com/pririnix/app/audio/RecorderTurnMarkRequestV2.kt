/*
 * Holds a turn-mark request whose constructor throws IllegalArgumentException on any invalid
 * field.
 */
package com.pririnix.app.audio

data class RecorderTurnMarkRequestV2(
    val ownership: RecorderTurnMarkOwnershipV2,
    val markRequestId: String,
    val preRollMs: Int,
    val markDeadlineAfterMs: Long = 1500L,
) {
    init {
        require(RecorderCoordinatorV2Reducer.isValidId(markRequestId))
        // Zero pre-roll is allowed; the upper bound is a compiled constant.
        require(preRollMs in 0..RecorderCaptureBoundaryV2.COMPILED_MAX_PRE_ROLL_MS)
        require(markDeadlineAfterMs in 250L..3000L)
    }
}
