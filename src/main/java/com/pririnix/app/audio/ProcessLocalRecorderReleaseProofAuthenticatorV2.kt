/*
 * Signs and verifies recorder release proofs and checkpoint text with HMAC-SHA256, using two
 * random keys held only in this instance. A proof is signed only after reader drain and recorder
 * close are both confirmed. Verification rebuilds the unsigned proof or checkpoint, recomputes the
 * tag and compares it with the stored one. Tags from another instance or an earlier process never
 * verify.
 */
package com.pririnix.app.audio

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.SecureRandom

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Explicit non-durable backend.  Its proof and checkpoint MAC keys are random
 * per instance and live only in process memory.
 */
class ProcessLocalRecorderReleaseProofAuthenticatorV2 : RecorderReleaseProofAuthenticatorV2 {
    override val durableResume: Boolean = false
    /**
     * Separate keys keep a proof tag from passing as a checkpoint tag.
     */
    private val proofKey = ByteArray(KEY_BYTES).also(SecureRandom()::nextBytes)
    private val checkpointKey = ByteArray(KEY_BYTES).also(SecureRandom()::nextBytes)

    override val isReady: Boolean = true
    override val persistence: RecorderProofPersistenceV2 = RecorderProofPersistenceV2.PROCESS_LOCAL

    override fun sign(unsignedProof: RecorderUnsignedReleaseProofV2): RecorderNativeReleaseProofV2? {
        // An unconfirmed drain or close yields null instead of a tag.
        if (!unsignedProof.readerDrainConfirmed || !unsignedProof.recorderCloseConfirmed) return null
        return unsignedProof.authenticated(mac(proofKey, RecorderReleaseProofCanonicalizerV2.proof(unsignedProof)))
    }

    override fun verify(proof: RecorderNativeReleaseProofV2): Boolean {
        // A tag that is not lower-case SHA-256 hex is rejected before any MAC work.
        if (!AndroidKeystoreRecorderReleaseProofAuthenticatorV2.isLowerHexSha256(proof.authenticationTag)) return false
        // Every field except the tag goes into the rebuilt proof, so changing any of them breaks
        // the match.
        val unsigned = RecorderUnsignedReleaseProofV2(
            proof.proofVersion, proof.coordinatorId, proof.clientTurnId, proof.turnGeneration,
            proof.nativeCaptureGeneration, proof.releaseToken, proof.lastAudioSeq,
            proof.totalAudioBytes, proof.audioSha256, proof.readerDrainConfirmed,
            proof.recorderCloseConfirmed,
        )
        return constantTimeEquals(mac(proofKey, RecorderReleaseProofCanonicalizerV2.proof(unsigned)), proof.authenticationTag)
    }

    override fun authenticateCheckpoint(canonicalText: String): String? {
        // Text longer than 2,097,152 characters yields null, and verifyCheckpoint then returns
        // false.
        if (canonicalText.length > MAX_CHECKPOINT_CHARS) return null
        return mac(checkpointKey, RecorderReleaseProofCanonicalizerV2.checkpoint(canonicalText))
    }

    override fun verifyCheckpoint(canonicalText: String, authenticationTag: String?): Boolean {
        if (authenticationTag == null || !AndroidKeystoreRecorderReleaseProofAuthenticatorV2.isLowerHexSha256(authenticationTag)) return false
        return constantTimeEquals(authenticateCheckpoint(canonicalText) ?: return false, authenticationTag)
    }

    private fun mac(keyBytes: ByteArray, text: String): String = Mac.getInstance(HMAC_ALGORITHM).run {
        init(SecretKeySpec(keyBytes, HMAC_ALGORITHM))
        doFinal(text.toByteArray(StandardCharsets.UTF_8)).toLowerHex()
    }

    /**
     * MessageDigest.isEqual compares the whole byte arrays without stopping at the first differing
     * byte.
     */
    private fun constantTimeEquals(expected: String, actual: String): Boolean =
        MessageDigest.isEqual(expected.toByteArray(StandardCharsets.US_ASCII), actual.toByteArray(StandardCharsets.US_ASCII))
    private fun ByteArray.toLowerHex(): String = buildString(size * 2) {
        for (byte in this@toLowerHex) {
            // Masking turns a signed byte into 0..255, so byte -1 becomes 255 and is written as
            // "ff".
            val value = byte.toInt() and 0xff
            append("0123456789abcdef"[value ushr 4]); append("0123456789abcdef"[value and 0x0f])
        }
    }
    /**
     * 32-byte keys match the 256-bit output of HmacSHA256.
     */
    companion object { private const val HMAC_ALGORITHM = "HmacSHA256"; private const val KEY_BYTES = 32; private const val MAX_CHECKPOINT_CHARS = 2 * 1024 * 1024 }
}
