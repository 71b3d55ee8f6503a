/*
 * Carries a request to activate the turn that an earlier mark request created.
 */
package com.pririnix.app.audio

data class RecorderTurnActivationRequestV2(
    val ownership: RecorderTurnMarkOwnershipV2,
    val markRequestId: String,
    val activationRequestId: String,
) {
    /**
     * Construction throws IllegalArgumentException unless both ids pass the reducer's id check.
     */
    init {
        require(RecorderCoordinatorV2Reducer.isValidId(markRequestId))
        require(RecorderCoordinatorV2Reducer.isValidId(activationRequestId))
    }
}
