/*
 * Provides an encrypted key-value store to React Native through getItem, setItem and removeItem,
 * plus two diagnostic snapshots. Each value is encrypted with AES-GCM, with its key name as
 * associated data, and saved in a private preferences file as "gcm1:<iv>:<ciphertext>". The AES
 * key comes from encryptionKey. If a wrapped key is stored, or on pre-M devices, it is a random
 * key wrapped by a keystore RSA pair. Otherwise it is a keystore AES key. Reads fall back to
 * plaintext entries and then to a legacy SQLite table, and re-encrypt what they find. When a key
 * is permanently lost, recoverCryptoState wipes all values and key material, makes a new key and
 * records the event in a separate diagnostics file.
 */
package com.pririnix.app.storage

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Calendar
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.security.auth.x500.X500Principal

class PririnixStorageModule(
    private val reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {
    companion object {
        /**
         * Alias of the keystore AES key; recovery deletes it so that getOrCreateModernKey
         * generates a new one.
         */
        private const val MASTER_KEY_ALIAS = "pririnix_storage_master_v1"
        private const val LEGACY_RSA_ALIAS = "pririnix_storage_wrap_rsa_v1"
        /**
         * While this entry exists, encryptionKey uses the wrapped legacy key even on API 23+, so a
         * device only moves to the keystore AES key after a recovery clears it.
         */
        private const val WRAPPED_KEY_PREF = "wrapped_aes_key_v1"
        /**
         * Both diagnostics entries live in diagnosticsPrefs, which recovery never clears, so the
         * count survives the wipe it reports.
         */
        private const val CRYPTO_RECOVERY_COUNT_PREF = "crypto_recovery_count_v1"
        private const val CRYPTO_RECOVERY_REASON_PREF = "crypto_recovery_reason_v1"
        /**
         * Stored strings starting with this prefix and a colon are parsed as ciphertext; any other
         * string is returned as plaintext.
         */
        private const val ENCRYPTED_PREFIX = "gcm1"
    }

    /**
     * Holds only caller values keyed by caller key names; recovery clears the whole file and
     * getSecureStorageDiagnostics counts every value in it.
     */
    private val prefs by lazy {
        reactContext.getSharedPreferences("pririnix_storage", Context.MODE_PRIVATE)
    }

    /**
     * Keeping the wrapped key here rather than in prefs keeps it out of the caller key space and
     * out of the value counts.
     */
    private val keyMaterialPrefs by lazy {
        reactContext.getSharedPreferences(
            "pririnix_storage_key_material",
            Context.MODE_PRIVATE
        )
    }

    private val diagnosticsPrefs by lazy {
        reactContext.getSharedPreferences(
            "pririnix_storage_diagnostics",
            Context.MODE_PRIVATE
        )
    }

    /**
     * AndroidKeyStore must be loaded with a null parameter before any alias lookup.
     */
    private val keyStore by lazy {
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    }

    /**
     * One gate instance per module, so what it learns about the legacy database persists across
     * calls.
     */
    private val legacyGate = LegacyStoreGate()

    /**
     * Returns the stored AES key if present. A non-secret entry under the alias throws instead of
     * being overwritten. The generated key permits only GCM without padding and requires
     * randomized encryption, so encrypt must let the cipher pick the IV and decrypt must pass it
     * back.
     */
    private fun getOrCreateModernKey(): SecretKey {
        val existing = keyStore.getKey(MASTER_KEY_ALIAS, null)
        if (existing is SecretKey) return existing
        if (existing != null) {
            throw IllegalStateException("unexpected_keystore_key_type")
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            throw IllegalStateException("modern_keystore_unavailable")
        }

        val keyGenerator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore"
        )
        val spec = KeyGenParameterSpec.Builder(
            MASTER_KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build()
        keyGenerator.init(spec)
        return keyGenerator.generateKey()
    }

    /** RSA key pair in the Android keystore that wraps the legacy AES key. */
    private fun getOrCreateLegacyWrappingKey() {
        // An existing alias is accepted without checking that it is still usable; legacyWrappedKey
        // handles an unusable key by recovering.
        if (keyStore.containsAlias(LEGACY_RSA_ALIAS)) return
        val start = Calendar.getInstance()
        // The self-signed certificate is valid for 30 years from creation.
        val end = Calendar.getInstance().apply { add(Calendar.YEAR, 30) }
        @Suppress("DEPRECATION")
        val spec = KeyPairGeneratorSpec.Builder(reactContext)
            .setAlias(LEGACY_RSA_ALIAS)
            .setSubject(X500Principal("CN=Pririnix local storage"))
            .setSerialNumber(BigInteger.ONE)
            .setStartDate(start.time)
            .setEndDate(end.time)
            .build()
        val keyPairGenerator = KeyPairGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_RSA,
            "AndroidKeyStore"
        )
        keyPairGenerator.initialize(spec)
        keyPairGenerator.generateKeyPair()
    }

    /**
     * With a stored wrapped key, it unwraps it using the RSA private key; a missing or failing
     * private key triggers full recovery. Without one, it creates a 32-byte AES key, wraps it with
     * the public key and persists it before returning.
     */
    private fun legacyWrappedKey(): SecretKey {
        val wrapped = keyMaterialPrefs.getString(WRAPPED_KEY_PREF, null)
        if (wrapped != null) {
            val privateKey = try { keyStore.getKey(LEGACY_RSA_ALIAS, null) } catch (_: Exception) { null }
                ?: return recoverCryptoState("legacy_wrapping_key_missing")
            return try {
                val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
                cipher.init(Cipher.DECRYPT_MODE, privateKey)
                SecretKeySpec(cipher.doFinal(Base64.decode(wrapped, Base64.NO_WRAP)), "AES")
            } catch (_: Exception) {
                recoverCryptoState("legacy_wrapping_key_unusable")
            }
        }
        // This path is also reached from recoverCryptoState on pre-M devices, after the wrapped
        // entry was cleared, so it creates a fresh key rather than looping.
        getOrCreateLegacyWrappingKey()
        val raw = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val publicKey = keyStore.getCertificate(LEGACY_RSA_ALIAS)?.publicKey
            ?: throw IllegalStateException("legacy_wrapping_certificate_missing")
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.ENCRYPT_MODE, publicKey)
        val stored = Base64.encodeToString(cipher.doFinal(raw), Base64.NO_WRAP)
        val saved = keyMaterialPrefs.edit().putString(WRAPPED_KEY_PREF, stored).commit()
        // Throwing here prevents values from being encrypted with a key that would be gone after a
        // restart.
        if (!saved) throw IllegalStateException("legacy_wrapped_key_not_durable")
        return SecretKeySpec(raw, "AES")
    }

    /**
     * Used once the stored key material is missing or unusable: clears the
     * encrypted values and the key material, deletes both keystore entries and
     * creates a fresh key.
     */
    private fun recoverCryptoState(reason: String): SecretKey {
        // Values are cleared first because no ciphertext from the old key could be read under the
        // new one. A failed commit throws before the key material is touched.
        val clearedPreferences = prefs.edit().clear().commit()
        if (!clearedPreferences) {
            throw IllegalStateException("crypto_recovery_value_clear_failed")
        }
        val clearedMaterial = keyMaterialPrefs.edit().clear().commit()
        if (!clearedMaterial) {
            throw IllegalStateException("crypto_recovery_material_clear_failed")
        }
        // Keystore deletions are best-effort; a failure is swallowed and key creation continues.
        try {
            if (keyStore.containsAlias(LEGACY_RSA_ALIAS)) keyStore.deleteEntry(LEGACY_RSA_ALIAS)
        } catch (_: Exception) {}
        try {
            if (keyStore.containsAlias(MASTER_KEY_ALIAS)) keyStore.deleteEntry(MASTER_KEY_ALIAS)
        } catch (_: Exception) {}
        recordCryptoRecovery(reason)
        // On API 23+ this returns a new keystore AES key. Because the wrapped entry is gone, later
        // calls to encryptionKey also choose the modern key.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) getOrCreateModernKey()
        else legacyWrappedKey()
    }

    private fun recordCryptoRecovery(reason: String) {
        // Maps reasons to a fixed set; any other string is stored as "unknown".
        val bounded = when (reason) {
            "modern_key_invalidated",
            "legacy_wrapping_key_missing",
            "legacy_wrapping_key_unusable" -> reason
            else -> "unknown"
        }
        val current = diagnosticsPrefs.getInt(CRYPTO_RECOVERY_COUNT_PREF, 0)
        // The counter stops at Int.MAX_VALUE instead of wrapping to a negative value. The commit
        // result is not checked.
        diagnosticsPrefs.edit()
            .putInt(CRYPTO_RECOVERY_COUNT_PREF, if (current == Int.MAX_VALUE) current else current + 1)
            .putString(CRYPTO_RECOVERY_REASON_PREF, bounded)
            .commit()
    }

    /**
     * Example: API 28 with an existing wrapped key gives the legacy key, a fresh install on API 28
     * gives the keystore key, and API 22 always gives the legacy key.
     */
    private fun encryptionKey(): SecretKey {
        return if (keyMaterialPrefs.contains(WRAPPED_KEY_PREF)) legacyWrappedKey()
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) getOrCreateModernKey()
        else legacyWrappedKey()
    }

    /**
     * Walks at most eight levels of the cause chain, matching simple class names so neither
     * exception class has to be referenced. Example: an exception caused by
     * KeyPermanentlyInvalidatedException returns true at the second level; a null cause ends the
     * walk with false.
     */
    private fun isPermanentKeyFailure(error: Throwable?): Boolean {
        var current = error
        repeat(8) {
            val name = current?.javaClass?.simpleName ?: return false
            if (
                name == "KeyPermanentlyInvalidatedException" ||
                name == "UnrecoverableKeyException"
            ) return true
            current = current?.cause
        }
        return false
    }

    /**
     * Binding the key name as associated data makes ciphertext copied under another key fail
     * authentication. On a permanent key failure, every stored value is wiped and this value is
     * encrypted under the new key.
     */
    private fun encrypt(key: String, value: String): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        try {
            cipher.init(Cipher.ENCRYPT_MODE, encryptionKey())
        } catch (error: Exception) {
            if (!isPermanentKeyFailure(error)) throw error
            cipher.init(Cipher.ENCRYPT_MODE, recoverCryptoState("modern_key_invalidated"))
        }
        cipher.updateAAD(key.toByteArray(Charsets.UTF_8))
        val encrypted = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        // The IV comes from the cipher after init, and the ciphertext includes the GCM tag.
        return listOf(
            ENCRYPTED_PREFIX,
            Base64.encodeToString(cipher.iv, Base64.NO_WRAP),
            Base64.encodeToString(encrypted, Base64.NO_WRAP)
        ).joinToString(":")
    }

    private fun decrypt(key: String, stored: String): String {
        // Values without the prefix pass through as plaintext; getItem then re-encrypts them.
        if (!stored.startsWith("$ENCRYPTED_PREFIX:")) return stored
        // Limit 3 keeps any later colons in the third part. "gcm1:abc" yields two parts and is
        // rejected.
        val parts = stored.split(':', limit = 3)
        if (parts.size != 3) throw IllegalArgumentException("invalid_encrypted_value")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        try {
            cipher.init(
                Cipher.DECRYPT_MODE,
                encryptionKey(),
                GCMParameterSpec(128, Base64.decode(parts[1], Base64.NO_WRAP))
            )
        } catch (error: Exception) {
            // After recovery the value is gone. getItem sees the key missing from prefs and
            // resolves an empty string instead of rejecting.
            if (!isPermanentKeyFailure(error)) throw error
            recoverCryptoState("modern_key_invalidated")
            throw IllegalStateException("modern_key_invalidated")
        }
        cipher.updateAAD(key.toByteArray(Charsets.UTF_8))
        // A changed key name, a changed ciphertext or the wrong key fails here with
        // AEADBadTagException; malformed Base64 throws IllegalArgumentException.
        return String(cipher.doFinal(Base64.decode(parts[2], Base64.NO_WRAP)), Charsets.UTF_8)
    }

    private fun storeEncrypted(key: String, value: String) {
        // commit is synchronous, so setItem resolves only after the write is on disk.
        val saved = prefs.edit().putString(key, encrypt(key, value)).commit()
        if (!saved) throw IllegalStateException("encrypted_storage_not_durable")
    }

    private fun legacyDbFile(): File =
        reactContext.getDatabasePath("RKStorage")

    /**
     * Read-only mode requires the file to exist; the other mode creates it.
     */
    private fun openDatabase(readOnly: Boolean): SQLiteDatabase {
        val file = legacyDbFile()
        return if (readOnly) {
            SQLiteDatabase.openDatabase(
                file.absolutePath,
                null,
                SQLiteDatabase.OPEN_READONLY
            )
        } else {
            SQLiteDatabase.openOrCreateDatabase(file, null)
        }
    }

    /**
     * Returns an empty string when the gate declines, the row is absent or the value is NULL, so
     * an empty legacy value looks the same as none. Any failure disables the gate, recording the
     * exception's simple name.
     */
    private fun getLegacyItem(key: String): String {
        if (!legacyGate.shouldOpen { legacyDbFile().exists() }) return ""
        return try {
            // use closes the cursor and the database on the failure path as well.
            val value = openDatabase(readOnly = true).use { db ->
                db.rawQuery(
                    "SELECT value FROM catalystLocalStorage WHERE key = ? LIMIT 1",
                    arrayOf(key)
                ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else "" }
            }
            value ?: ""
        } catch (e: Exception) {
            legacyGate.disable(e.javaClass.simpleName)
            ""
        }
    }

    @ReactMethod
    fun getItem(key: String, promise: Promise) {
        try {
            val stored = prefs.getString(key, "") ?: ""
            if (stored.isNotEmpty()) {
                val value = decrypt(key, stored)
                // Plaintext entries are re-encrypted in place on first read, migrating them
                // lazily. A failed write keeps the plaintext, and a later read tries again.
                if (!stored.startsWith("$ENCRYPTED_PREFIX:")) runCatching { storeEncrypted(key, value) }
                promise.resolve(value)
                return
            }

            val legacyValue = getLegacyItem(key)
            if (legacyValue.isNotEmpty()) {
                // A found legacy value is copied into encrypted prefs, so later reads do not open
                // the database again. A failed copy still returns the value.
                runCatching { storeEncrypted(key, legacyValue) }
            }
            promise.resolve(legacyValue)
        } catch (error: Exception) {
            // An entry whose ciphertext is malformed or fails authentication cannot be read, so it
            // is dropped and reported as empty; a lost key's recovery has already dropped it. Any
            // other failure, such as an unavailable keystore, keeps the entry and rejects.
            if (error is AEADBadTagException || error is IllegalArgumentException || !prefs.contains(key)) {
                // The removal's commit result is not checked; the caller still gets an empty
                // string.
                prefs.edit().remove(key).commit()
                promise.resolve("")
            } else {
                promise.reject("PRIRINIX_STORAGE_GET_FAILED", error)
            }
        }
    }

    @ReactMethod
    fun setItem(key: String, value: String, promise: Promise) {
        try {
            storeEncrypted(key, value)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("PRIRINIX_STORAGE_SET_FAILED", e)
        }
    }

    @ReactMethod
    fun removeItem(key: String, promise: Promise) {
        // Removes only the prefs entry; the legacy database is not changed.
        try {
            val removed = prefs.edit().remove(key).commit()
            if (!removed) throw IllegalStateException("encrypted_storage_remove_not_durable")
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("PRIRINIX_STORAGE_REMOVE_FAILED", e)
        }
    }

    @ReactMethod
    fun getLegacyStoreDiagnostics(promise: Promise) {
        try {
            val map = Arguments.createMap()
            map.putBoolean("decided", legacyGate.isDecided)
            map.putBoolean("usable", legacyGate.isUsable)
            map.putString("reason", legacyGate.reason())
            map.putInt("skippedLookups", legacyGate.skippedLookups())
            promise.resolve(map)
        } catch (e: Exception) {
            val map = Arguments.createMap()
            map.putBoolean("decided", false)
            map.putBoolean("usable", false)
            map.putString("reason", "diagnostics_failed")
            map.putInt("skippedLookups", -1)
            promise.resolve(map)
        }
    }

    @ReactMethod
    fun getSecureStorageDiagnostics(promise: Promise) {
        try {
            val snapshot = prefs.all
            val encrypted = snapshot.values.count {
                it is String && it.startsWith("$ENCRYPTED_PREFIX:")
            }
            val plaintext = snapshot.values.count {
                it is String && it.isNotEmpty() && !it.startsWith("$ENCRYPTED_PREFIX:")
            }
            val map = Arguments.createMap()
            // Counts are capped at 10,000.
            map.putInt("encryptedValueCount", encrypted.coerceAtMost(10_000))
            map.putInt("plaintextValueCount", plaintext.coerceAtMost(10_000))
            map.putInt("cryptoRecoveryCount", diagnosticsPrefs.getInt(CRYPTO_RECOVERY_COUNT_PREF, 0))
            map.putString(
                "lastCryptoRecoveryReason",
                diagnosticsPrefs.getString(CRYPTO_RECOVERY_REASON_PREF, "none") ?: "none"
            )
            map.putBoolean("legacyWrappedKeyPresent", keyMaterialPrefs.contains(WRAPPED_KEY_PREF))
            // Always reported as true; not checked at runtime.
            map.putBoolean("backupDisabledByManifest", true)
            promise.resolve(map)
        } catch (_: Exception) {
            val map = Arguments.createMap()
            map.putInt("encryptedValueCount", -1)
            map.putInt("plaintextValueCount", -1)
            map.putInt("cryptoRecoveryCount", -1)
            map.putString("lastCryptoRecoveryReason", "diagnostics_failed")
            map.putBoolean("legacyWrappedKeyPresent", false)
            map.putBoolean("backupDisabledByManifest", true)
            promise.resolve(map)
        }
    }

    /**
     * JavaScript looks the module up under this name.
     */
    override fun getName() = "PririnixStorage"
}
