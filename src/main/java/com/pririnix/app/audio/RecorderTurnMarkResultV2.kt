/*
 * Carries a turn mark's outcome; unlike the request and response types, it validates nothing.
 */
package com.pririnix.app.audio

data class RecorderTurnMarkResultV2(
    val monitorSeqThrough: Long?,
    val preRollAudioBytes: Long,
    val preRollDurationMs: Long,
    val promotedChunkCount: Int,
    val firstAudioSeq: Long?,
    val lastAudioSeq: Long?,
)
