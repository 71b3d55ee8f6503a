/*
 * Builds canonical strings for release proofs and stop-and-drain checkpoints: a domain label
 * followed by length-prefixed fields, so field boundaries stay unambiguous and proof text never
 * matches checkpoint text.
 */
package com.pririnix.app.audio

internal object RecorderReleaseProofCanonicalizerV2 {
    private const val PROOF_DOMAIN = "pririnix.recorder-release-proof.v1"
    private const val CHECKPOINT_DOMAIN = "pririnix.stop-and-drain-checkpoint.v1"

    fun proof(proof: RecorderUnsignedReleaseProofV2): String = buildString {
        append(PROOF_DOMAIN)
        field(proof.proofVersion.toString())
        field(proof.coordinatorId)
        field(proof.clientTurnId)
        field(proof.turnGeneration.toString())
        field(proof.nativeCaptureGeneration.toString())
        field(proof.releaseToken)
        field(proof.lastAudioSeq?.toString() ?: "null")
        field(proof.totalAudioBytes.toString())
        field(proof.audioSha256 ?: "null")
        field(if (proof.readerDrainConfirmed) "1" else "0")
        field(if (proof.recorderCloseConfirmed) "1" else "0")
    }

    /**
     * Wraps already canonical text as a single field under the checkpoint domain.
     */
    fun checkpoint(canonicalText: String): String = buildString {
        append(CHECKPOINT_DOMAIN)
        field(canonicalText)
    }

    /**
     * Each field is '|', the UTF-8 byte length, ':' and the value; "ab" becomes |2:ab and "é"
     * becomes |2:é, since the length counts bytes, not chars.
     */
    private fun StringBuilder.field(value: String) {
        append('|')
        append(value.encodeToByteArray().size)
        append(':')
        append(value)
    }
}
