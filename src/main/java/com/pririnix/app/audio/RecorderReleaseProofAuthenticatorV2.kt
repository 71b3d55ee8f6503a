/*
 * Declares an authenticator that tags and checks checkpoint text and signs unsigned release
 * proofs, while also checking native proofs through the inherited verify method.
 */
package com.pririnix.app.audio

internal interface RecorderReleaseProofAuthenticatorV2 : RecorderReleaseProofVerifierV2 {
    val isReady: Boolean

    val durableResume: Boolean

    val persistence: RecorderProofPersistenceV2

    fun authenticateCheckpoint(canonicalText: String): String?

    fun verifyCheckpoint(
        canonicalText: String,
        authenticationTag: String?
    ): Boolean

    fun sign(unsignedProof: RecorderUnsignedReleaseProofV2): RecorderNativeReleaseProofV2?
}
