package com.pririnix.app.audio

/** Authenticity verifier for a native release proof. */
internal fun interface RecorderReleaseProofVerifierV2 {
    /**
     * False means the proof must not be treated as authentic.
     */
    fun verify(proof: RecorderNativeReleaseProofV2): Boolean
}
