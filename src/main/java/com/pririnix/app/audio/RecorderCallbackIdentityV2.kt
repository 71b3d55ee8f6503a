/*
 * Immutable recorder callback identity, validated on construction, with data-class equality over
 * all seven fields; it tests stop-manifest ownership and derives turn-mark ownership.
 */
package com.pririnix.app.audio

data class RecorderCallbackIdentityV2(
    val bindingId: Long,
    val coordinatorId: String,
    val clientTurnId: String,
    val turnGeneration: Long,
    val nativeCaptureGeneration: Long,
    val leaseId: String,
    val pageEpoch: Long,
) {
    init {
        require(bindingId > 0)
        require(RecorderCoordinatorV2Reducer.isValidId(coordinatorId))
        require(RecorderCoordinatorV2Reducer.isValidId(clientTurnId))
        require(RecorderCoordinatorV2Reducer.isValidId(leaseId))
        // Both generations may start at 0, but pageEpoch must be 1 or more.
        require(turnGeneration >= 0 && nativeCaptureGeneration >= 0 && pageEpoch > 0)
    }

    /**
     * Ignores binding, coordinator, lease and page epoch, so only the turn id and both generations
     * must match.
     */
    fun owns(manifest: RecorderStopManifestV2): Boolean =
        clientTurnId == manifest.clientTurnId &&
                turnGeneration == manifest.turnGeneration &&
                nativeCaptureGeneration == manifest.nativeCaptureGeneration

    fun turnMarkOwnership(): RecorderTurnMarkOwnershipV2 =
        RecorderTurnMarkOwnershipV2(
            coordinatorId,
            clientTurnId,
            turnGeneration,
            nativeCaptureGeneration,
            leaseId,
            pageEpoch,
        )
}
