/*
 * Holds one native release proof as an immutable value: turn and capture identity, audio totals,
 * two confirmation flags and an authentication tag.
 */
package com.pririnix.app.audio

data class RecorderNativeReleaseProofV2(
    val proofVersion: Int,
    val coordinatorId: String,
    val clientTurnId: String,
    val turnGeneration: Long,
    val nativeCaptureGeneration: Long,
    val releaseToken: String,
    val lastAudioSeq: Long?,
    val totalAudioBytes: Long,
    val audioSha256: String?,
    val readerDrainConfirmed: Boolean,
    val recorderCloseConfirmed: Boolean,
    val authenticationTag: String,
)
