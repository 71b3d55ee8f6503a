/*
 * Finished-playback summary: last sequence, total bytes and SHA-256 digest string.
 */
package com.pririnix.app.audio

data class ResponsePlaybackFinishV2(
    val lastResponseAudioSeq: Long,
    val totalResponseAudioBytes: Long,
    val responseAudioSha256: String,
)
