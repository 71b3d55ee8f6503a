/*
 * Records which session, page lease, client turn and provider response own a playback.
 * Construction throws IllegalArgumentException unless every id passes
 * RecorderCoordinatorV2Reducer.isValidId and both counters are in range.
 */
package com.pririnix.app.audio

data class ResponsePlaybackOwnerV2(
    val sessionId: String,
    val pageLeaseId: String,
    val clientTurnId: String,
    val turnGeneration: Long,
    val responseRequestId: String,
    val providerItemId: String,
    val responseAttemptOrdinal: Long,
    val providerResponseId: String,
) {
    init {
        require(RecorderCoordinatorV2Reducer.isValidId(sessionId))
        require(RecorderCoordinatorV2Reducer.isValidId(pageLeaseId))
        require(RecorderCoordinatorV2Reducer.isValidId(clientTurnId))
        // The generation may be zero, but the attempt ordinal must start at one, so an ordinal of
        // 0 throws.
        require(turnGeneration >= 0)
        require(RecorderCoordinatorV2Reducer.isValidId(responseRequestId))
        require(RecorderCoordinatorV2Reducer.isValidId(providerItemId))
        require(responseAttemptOrdinal > 0)
        require(RecorderCoordinatorV2Reducer.isValidId(providerResponseId))
    }
}
