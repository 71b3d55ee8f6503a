/*
 * Identifies one started playback by its owner, native generation and lease, along with its audio
 * format.
 */
package com.pririnix.app.audio

data class ResponsePlaybackHandleV2(
    val owner: ResponsePlaybackOwnerV2,
    val nativePlaybackGeneration: Long,
    val playbackLeaseId: String,
    val format: ResponsePlaybackFormatV2,
) {
    /**
     * Copies the three identity values into an authority and leaves out the format.
     */
    fun authority(): ResponsePlaybackAuthorityV2 = ResponsePlaybackAuthorityV2(
        owner = owner,
        nativePlaybackGeneration = nativePlaybackGeneration,
        playbackLeaseId = playbackLeaseId,
    )
}
