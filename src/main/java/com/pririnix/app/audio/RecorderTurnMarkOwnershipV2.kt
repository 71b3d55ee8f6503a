/*
 * Identifies who owns a turn mark: coordinator, client turn, lease and the generation and page
 * counters in effect. Activation and cancel requests embed it, and construction rejects invalid
 * ids or counters.
 */
package com.pririnix.app.audio

data class RecorderTurnMarkOwnershipV2(
    val coordinatorId: String,
    val clientTurnId: String,
    val turnGeneration: Long,
    val nativeCaptureGeneration: Long,
    val leaseId: String,
    val pageEpoch: Long,
) {
    init {
        require(RecorderCoordinatorV2Reducer.isValidId(coordinatorId))
        require(RecorderCoordinatorV2Reducer.isValidId(clientTurnId))
        require(RecorderCoordinatorV2Reducer.isValidId(leaseId))
        // Both generations may be zero, but pageEpoch must be at least 1.
        require(turnGeneration >= 0L && nativeCaptureGeneration >= 0L && pageEpoch > 0L)
    }
}
