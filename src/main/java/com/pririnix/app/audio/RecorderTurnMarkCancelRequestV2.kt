/*
 * Carries a request to cancel a turn mark, with the owner and a reason.
 */
package com.pririnix.app.audio

data class RecorderTurnMarkCancelRequestV2(
    val ownership: RecorderTurnMarkOwnershipV2,
    val markRequestId: String,
    val reason: String,
) {
    init {
        require(RecorderCoordinatorV2Reducer.isValidId(markRequestId))
        // Any reason outside these four strings makes construction throw.
        require(reason in setOf("PAGE_HIDE", "TOUCH_CANCEL", "USER_STOP", "TIMEOUT"))
    }
}
