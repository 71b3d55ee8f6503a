/*
 * Carries the outcome of one append together with its session, audio byte count and queue depth
 * readings.
 */
package com.pririnix.app.audio

internal data class ResponsePlaybackAppendCommit(
    val session: ResponsePlaybackManagerV2.Session,
    val result: ResponsePlaybackAppendResultV2,
    val audioBytes: Int,
    val queueDepth: Int,
    val queueHighWater: Int,
)
