/*
 * Bundles a playback decision with the sequence and byte totals accepted.
 */
package com.pririnix.app.audio

data class ResponsePlaybackAppendResultV2(
    val decision: ResponsePlaybackDecisionV2,
    val acceptedThroughResponseAudioSeq: Long,
    val acceptedResponseAudioBytes: Long,
)
