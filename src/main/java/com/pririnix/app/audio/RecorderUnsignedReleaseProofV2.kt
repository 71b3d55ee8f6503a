/*
 * Holds the fields of a capture release proof before it has an authentication tag; authenticated
 * passes every field, in declaration order, to RecorderNativeReleaseProofV2 with the tag appended
 * last.
 */
package com.pririnix.app.audio

data class RecorderUnsignedReleaseProofV2(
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
) {
    /**
     * Arguments are positional, so this order must track that constructor's parameter order.
     */
    fun authenticated(authenticationTag: String): RecorderNativeReleaseProofV2 = RecorderNativeReleaseProofV2(
        proofVersion, coordinatorId, clientTurnId, turnGeneration, nativeCaptureGeneration, releaseToken,
        lastAudioSeq, totalAudioBytes, audioSha256, readerDrainConfirmed, recorderCloseConfirmed, authenticationTag,
    )
}
