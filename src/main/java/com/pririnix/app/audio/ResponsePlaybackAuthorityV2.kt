/*
 * Identifies playback ownership by generation and lease; construction checks both values.
 */
package com.pririnix.app.audio

data class ResponsePlaybackAuthorityV2(
    val owner: ResponsePlaybackOwnerV2,
    val nativePlaybackGeneration: Long,
    val playbackLeaseId: String,
) {
    /**
     * require throws IllegalArgumentException, so a non-positive generation or invalid lease id
     * fails construction.
     */
    init {
        require(nativePlaybackGeneration > 0L)
        require(RecorderCoordinatorV2Reducer.isValidId(playbackLeaseId))
    }
}
