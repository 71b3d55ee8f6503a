/*
 * Keeps one registry blob on disk, encrypted with AES-GCM under an Android Keystore key and stored
 * through AtomicFile in no-backup storage. writePlaintext encrypts with an IV that the cipher
 * generates, then wraps the result in an envelope with a header. readPlaintext checks the size
 * bounds and the header before it decrypts with the same AAD. Both paths get the key from key(),
 * which creates it on first use. A null write deletes the file, and a read of an absent file
 * returns null.
 */
package com.pririnix.app.audio

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class EncryptedAtomicTurnTxnRegistryStorageV2(
    context: Context,
    private val alias: String = "pririnix_turn_txn_registry_aes_v2",
) : TurnTxnRegistryStorageV2 {
    private val directory = File(context.noBackupFilesDir, "voice_turn_txn_v2")
    private val file = File(directory, "registry.aead")
    private val atomicFile = AtomicFile(file)
    private val keyLock = Any()

    override val durableResume: Boolean = true

    override fun readPlaintext(): ByteArray? {
        if (!file.exists()) return null
        val length = file.length()
        // An existing but empty file fails here instead of returning null, and an oversized file
        // is rejected before any bytes are read.
        require(length in 1..MAX_ENVELOPE_BYTES.toLong()) { "TurnTxn registry envelope exceeds bound" }
        val encoded = atomicFile.openRead().use { input ->
            val bytes = input.readBytes()
            // The length checked above and the bytes actually read can differ, so the bound is
            // checked again on the array itself.
            require(bytes.size <= MAX_ENVELOPE_BYTES) { "TurnTxn registry envelope exceeds bound" }
            bytes
        }
        // Smallest possible envelope: 8 magic bytes, a version byte, an IV-length byte and a
        // 16-byte tag, giving 26 bytes.
        require(encoded.size >= MAGIC.size + 2 + GCM_TAG_BITS / 8) { "truncated TurnTxn registry envelope" }
        val buffer = ByteBuffer.wrap(encoded)
        val magic = ByteArray(MAGIC.size).also(buffer::get)
        require(magic.contentEquals(MAGIC)) { "unknown TurnTxn registry envelope" }
        require((buffer.get().toInt() and 0xff) == FORMAT_VERSION) { "unknown TurnTxn registry version" }
        val ivLength = buffer.get().toInt() and 0xff
        // The IV must be 12 to 32 bytes and still leave a full tag; with 40 bytes left, ivLength
        // 12 needs 28 bytes and passes.
        require(ivLength in 12..32 && buffer.remaining() >= ivLength + GCM_TAG_BITS / 8) {
            "invalid TurnTxn registry IV"
        }
        val iv = ByteArray(ivLength).also(buffer::get)
        val ciphertext = ByteArray(buffer.remaining()).also(buffer::get)
        val cipher = Cipher.getInstance(CIPHER)
        // GCM's doFinal throws if the tag, IV, ciphertext or AAD differ from what was written, so
        // nothing from a bad envelope is returned.
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(GCM_TAG_BITS, iv))
        cipher.updateAAD(AAD)
        return cipher.doFinal(ciphertext).also { plaintext ->
            require(plaintext.size <= MAX_PLAINTEXT_BYTES) { "TurnTxn registry plaintext exceeds bound" }
        }
    }

    override fun writePlaintext(value: ByteArray?) {
        // Null clears the stored registry.
        if (value == null) return atomicFile.delete()
        val plaintext = value.copyOf()
        require(plaintext.size <= MAX_PLAINTEXT_BYTES) { "TurnTxn registry plaintext exceeds bound" }
        require(directory.exists() || directory.mkdirs()) { "cannot create TurnTxn registry directory" }
        val cipher = Cipher.getInstance(CIPHER)
        // No IV is passed here, so the keystore cipher generates one because the key requires
        // randomized encryption; it is read back after init.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        cipher.updateAAD(AAD)
        val iv = cipher.iv
        require(iv.size in 12..32) { "invalid generated TurnTxn registry IV" }
        val ciphertext = cipher.doFinal(plaintext)
        // Envelope layout: magic, format version, IV length, IV, ciphertext with GCM tag.
        val encoded = ByteBuffer.allocate(
            MAGIC.size + 2 + iv.size + ciphertext.size,
        )
            .put(MAGIC)
            .put(FORMAT_VERSION.toByte())
            .put(iv.size.toByte())
            .put(iv)
            .put(ciphertext)
            .array()
        var output: FileOutputStream? = null
        try {
            output = atomicFile.startWrite()
            output.write(encoded)
            atomicFile.finishWrite(output)
        } catch (failure: Throwable) {
            // output is null when startWrite itself threw; otherwise failWrite drops the partial
            // write, and the previous registry stays readable.
            output?.let(atomicFile::failWrite)
            throw failure
        }
    }

    private fun key(): SecretKey {
        // Below API 23 both reading and writing throw here.
        require(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { "durable registry requires API 23" }
        // The lock stops two threads from both finding no key and each generating one under the
        // same alias.
        return synchronized(keyLock) {
            val keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER).apply { load(null) }
            (keyStore.getKey(alias, null) as? SecretKey)
                ?: KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_PROVIDER)
                    .apply {
                        init(
                            KeyGenParameterSpec.Builder(
                                alias,
                                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                            )
                                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                                .setRandomizedEncryptionRequired(true)
                                .build(),
                        )
                    }
                    .generateKey()
        }
    }

    companion object {
        private const val FORMAT_VERSION = 1
        private const val KEYSTORE_PROVIDER = "AndroidKeyStore"
        private const val CIPHER = "AES/GCM/NoPadding"
        private const val GCM_TAG_BITS = 128
        private const val MAX_PLAINTEXT_BYTES = 48 * 1024 * 1024
        /**
         * The 1024 bytes of headroom cover the header, IV and tag, which take at most 8 + 2 + 32 +
         * 16 = 58 bytes.
         */
        private const val MAX_ENVELOPE_BYTES = MAX_PLAINTEXT_BYTES + 1024
        private val MAGIC = byteArrayOf('F'.code.toByte(), 'Q'.code.toByte(), 'T'.code.toByte(), 'T'.code.toByte(), 'R'.code.toByte(), 'V'.code.toByte(), '2'.code.toByte(), 0)
        /**
         * Changing the AAD, the magic or FORMAT_VERSION makes registries that already exist
         * unreadable.
         */
        private val AAD = "pririnix.turn-txn.registry.aead.v2".toByteArray(StandardCharsets.US_ASCII)
    }
}
