/*
 * Holds one snapshot of a voice bridge queue: current and peak depth, item and audio-byte
 * counters, nullable details of the first missing item, and whether closing was requested.
 */
package com.pririnix.app.audio

data class NativeVoiceBridgeStatusV2(
    val queueDepth: Int,
    val queueHighWater: Int,
    val producedCount: Long,
    val enqueuedCount: Long,
    val deliveredCount: Long,
    val rejectedCount: Long,
    val detailEvictionCount: Long,
    val coreOverflowCount: Long,
    val producedAudioBytes: Long,
    val deliveredAudioBytes: Long,
    val firstMissingKind: String?,
    val firstMissingSequence: Long?,
    val firstMissingAudioByteOffset: Long?,
    val closeRequested: Boolean,
)
