/*
 * Holds a playback capture lease's owner, sequence, capture exclusion and issuing generation.
 */
package com.pririnix.app.audio

/**
 * The internal constructor limits lease creation to code in the same module.
 */
class PlaybackCaptureLeaseV2 internal constructor(
    val ownerId: String,
    val sequence: Long,
    val excludesCapture: Boolean,
    val issuedForGeneration: Long,
) {
    /**
     * issuedForGeneration is left out of the text form.
     */
    override fun toString(): String =
        "PlaybackCaptureLeaseV2(ownerId=$ownerId, sequence=$sequence, excludesCapture=$excludesCapture)"
}
