/*
 * Signs and checks recorder release proofs and stop-and-drain checkpoints with HMAC-SHA256 keys
 * held in the Android Keystore, one key per alias. A key is created on its first lookup and reused
 * after that. Proof text and checkpoint text both go through RecorderReleaseProofCanonicalizerV2
 * before the MAC, so signing and checking hash identical strings. Failures return null or false
 * instead of throwing. Below API 23 no key exists, so isReady is false and every operation fails.
 */
package com.pririnix.app.audio

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties

import java.nio.charset.StandardCharsets
import java.security.KeyStore
import java.security.MessageDigest

import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey

class AndroidKeystoreRecorderReleaseProofAuthenticatorV2(
    private val proofAlias: String = "pririnix_recorder_release_proof_v1",
    private val checkpointAlias: String = "pririnix_stop_and_drain_checkpoint_v1"
) : RecorderReleaseProofAuthenticatorV2 {
    override val persistence = RecorderProofPersistenceV2.ANDROID_KEYSTORE
    override val durableResume = true
    private val keyLock = Any()

    /**
     * Reading this may generate both keys as a side effect, because key() creates a key whenever
     * the alias is missing.
     */
    override val isReady: Boolean
        get() = supportsHmacKeystore(Build.VERSION.SDK_INT) &&
            key(proofAlias) != null &&
            key(checkpointAlias) != null

    override fun sign(unsignedProof: RecorderUnsignedReleaseProofV2): RecorderNativeReleaseProofV2? {
        // Only proofs with both reader drain and recorder close confirmed are signed.
        if (!unsignedProof.readerDrainConfirmed || !unsignedProof.recorderCloseConfirmed) return null
        return unsignedProof.authenticated(
            authenticate(proofAlias, RecorderReleaseProofCanonicalizerV2.proof(unsignedProof)) ?: return null
        )
    }

    override fun verify(proof: RecorderNativeReleaseProofV2): Boolean {
        // The format is checked before any keystore work. The tag must be 64 lowercase hex
        // characters, exactly what toLowerHex produces.
        if (!isLowerHexSha256(proof.authenticationTag)) return false
        // Every field except the tag is copied back into an unsigned proof, so the MAC is
        // recomputed over the same canonical text used at signing.
        val unsigned = RecorderUnsignedReleaseProofV2(
            proof.proofVersion,
            proof.coordinatorId,
            proof.clientTurnId,
            proof.turnGeneration,
            proof.nativeCaptureGeneration,
            proof.releaseToken,
            proof.lastAudioSeq,
            proof.totalAudioBytes,
            proof.audioSha256,
            proof.readerDrainConfirmed,
            proof.recorderCloseConfirmed
        )
        val expected = authenticate(proofAlias, RecorderReleaseProofCanonicalizerV2.proof(unsigned))
            ?: return false
        return constantTimeHexEquals(expected, proof.authenticationTag)
    }

    override fun authenticateCheckpoint(canonicalText: String): String? {
        // The limit is 2 * 1024 * 1024 = 2,097,152 characters; longer text gets no tag.
        if (canonicalText.length > MAX_CHECKPOINT_CHARS) return null
        return authenticate(checkpointAlias, RecorderReleaseProofCanonicalizerV2.checkpoint(canonicalText))
    }

    override fun verifyCheckpoint(canonicalText: String, authenticationTag: String?): Boolean {
        if (authenticationTag == null || !isLowerHexSha256(authenticationTag)) return false
        // This goes through authenticateCheckpoint so that the length limit and canonicalization
        // match the signing path.
        val expected = authenticateCheckpoint(canonicalText) ?: return false
        return constantTimeHexEquals(expected, authenticationTag)
    }

    /**
     * A new Mac is created per call, so no Mac state is shared between threads. Any exception,
     * including keystore errors, yields null.
     */
    private fun authenticate(alias: String, text: String): String? = try {
        val key = key(alias) ?: return null
        val mac = Mac.getInstance(HMAC_ALGORITHM)
        mac.init(key)
        mac.doFinal(text.toByteArray(StandardCharsets.UTF_8)).toLowerHex()
    } catch (_: Throwable) {
        null
    }

    private fun key(alias: String): SecretKey? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return null
        // Lookup and generation are serialized under keyLock, so concurrent callers cannot both
        // find the alias missing and generate two keys.
        return synchronized(keyLock) {
            try {
                // The keystore must be loaded before use. getKey returns the stored key for the
                // alias, or null, in which case a new key restricted to sign/verify with SHA-256
                // is generated under that alias.
                val keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER).apply { load(null) }
                (keyStore.getKey(alias, null) as? SecretKey) ?: KeyGenerator
                    .getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, KEYSTORE_PROVIDER)
                    .apply {
                        init(KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
                            .setDigests(KeyProperties.DIGEST_SHA256)
                            .build())
                    }.generateKey()
            } catch (_: Throwable) {
                null
            }
        }
    }

    /**
     * MessageDigest.isEqual compares without stopping at the first differing byte; unequal lengths
     * give false.
     */
    private fun constantTimeHexEquals(expected: String, actual: String): Boolean =
        MessageDigest.isEqual(
            expected.toByteArray(StandardCharsets.US_ASCII),
            actual.toByteArray(StandardCharsets.US_ASCII)
        )

    companion object {
        fun supportsHmacKeystore(sdkInt: Int): Boolean = sdkInt >= Build.VERSION_CODES.M
        private const val KEYSTORE_PROVIDER = "AndroidKeyStore"
        private const val HMAC_ALGORITHM = "HmacSHA256"
        private const val MAX_CHECKPOINT_CHARS = 2 * 1024 * 1024

        // Uppercase hex is rejected, matching the lowercase output of toLowerHex.
        fun isLowerHexSha256(value: String?): Boolean =
            value != null && value.length == 64 && value.all { it in '0'..'9' || it in 'a'..'f' }

        private fun ByteArray.toLowerHex(): String = buildString(size * 2) {
            for (byte in this@toLowerHex) {
                // Masking with 0xFF makes the byte unsigned: byte -1 becomes 255 and prints "ff",
                // and 0x0A prints "0a", so each byte gives exactly two characters.
                val value = byte.toInt() and 0xFF
                append("0123456789abcdef"[value ushr 4])
                append("0123456789abcdef"[value and 0x0F])
            }
        }
    }
}
