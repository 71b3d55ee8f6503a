/*
 * Tests PririnixStorageModule under Robolectric through the promises of its calls and the raw
 * strings it leaves in the pririnix_storage SharedPreferences file. Written values must be stored
 * with a gcm1: prefix and never in plain. Plain preference values and values found only in the
 * RKStorage database must be rewritten encrypted when read. A ciphertext copied under another key
 * must read as empty and be deleted. Values must survive while the keystore provider is gone.
 * setUp installs the test keystore provider before building each module, and the keystore-failure
 * test reinstalls it in a finally block so that later tests still find it.
 */
package com.pririnix.app.storage

import android.content.Context
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.pririnix.app.TestPromise
import com.pririnix.stubs.keystore.AndroidKeyStoreProvider
import java.security.Security
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PririnixStorageModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var module: PririnixStorageModule

    @Before
    fun setUp() {
        // Registers the test provider under AndroidKeyStoreProvider.NAME, the name the failure
        // test removes.
        AndroidKeyStoreProvider.install()
        module = PririnixStorageModule(ReactApplicationContext(app))
    }

    /**
     * Runs one module call against a fresh TestPromise and returns its value.
     */
    private fun call(block: (TestPromise) -> Unit): Any? = TestPromise().also(block).value
    /**
     * Reads the raw stored string, so a test checks the on-disk form rather than what getItem
     * decrypts; it is null when the key is absent.
     */
    private fun stored(key: String) = app.getSharedPreferences("pririnix_storage", Context.MODE_PRIVATE).getString(key, null)

    @Test
    fun setItemStoresEncryptedAndGetItemReadsItBack() {
        assertEquals(true, call { module.setItem("token", "s3cret", it) })
        assertTrue(stored("token")!!.startsWith("gcm1:"))
        assertFalse(stored("token")!!.contains("s3cret"))
        assertEquals("s3cret", call { module.getItem("token", it) })
    }

    @Test
    fun getItemMigratesAPlainPreferenceValue() {
        // commit writes synchronously, so the plain value is on disk before getItem reads it.
        app.getSharedPreferences("pririnix_storage", Context.MODE_PRIVATE).edit().putString("old", "plain").commit()
        assertEquals("plain", call { module.getItem("old", it) })
        assertTrue(stored("old")!!.startsWith("gcm1:"))
    }

    @Test
    fun getItemCopiesAValueFoundOnlyInTheLegacyDatabase() {
        // Creates the catalystLocalStorage table with key and value columns and one row, the
        // layout this test expects the module to read.
        app.openOrCreateDatabase("RKStorage", 0, null).apply {
            execSQL("CREATE TABLE catalystLocalStorage (key TEXT PRIMARY KEY, value TEXT NOT NULL)")
            execSQL("INSERT INTO catalystLocalStorage (key, value) VALUES (?, ?)", arrayOf("user", "ada"))
            close()
        }
        assertEquals("ada", call { module.getItem("user", it) })
        assertTrue(stored("user")!!.startsWith("gcm1:"))
        // An absent key resolves to an empty string, not to null.
        assertEquals("", call { module.getItem("absent", it) })
        val diagnostics = call { module.getLegacyStoreDiagnostics(it) } as ReadableMap
        assertEquals("present", diagnostics.getString("reason"))
        assertTrue(diagnostics.getBoolean("usable"))
    }

    @Test
    fun withoutTheLegacyDatabaseLookupsAreSkippedAndAbsentKeysReadEmpty() {
        assertEquals("", call { module.getItem("absent", it) })
        assertEquals("", call { module.getItem("other", it) })
        val diagnostics = call { module.getLegacyStoreDiagnostics(it) } as ReadableMap
        assertEquals("absent", diagnostics.getString("reason"))
        // With no RKStorage database, each lookup of an absent key counts as skipped: two lookups
        // give 2.
        assertEquals(2, diagnostics.getInt("skippedLookups"))
    }

    @Test
    fun removeItemDeletesTheValue() {
        call { module.setItem("token", "s3cret", it) }
        assertEquals(true, call { module.removeItem("token", it) })
        assertEquals("", call { module.getItem("token", it) })
    }

    @Test
    fun aTamperedCiphertextIsDroppedAndReadsEmpty() {
        call { module.setItem("token", "s3cret", it) }
        val prefs = app.getSharedPreferences("pririnix_storage", Context.MODE_PRIVATE)
        // Copies token's ciphertext under the key moved. It is expected not to decrypt there, so a
        // ciphertext is bound to its own key, and the failed value is removed.
        prefs.edit().putString("moved", stored("token")).commit()
        assertEquals("", call { module.getItem("moved", it) })
        assertFalse(prefs.contains("moved"))
    }

    // The device keystore is out of reach for a moment: a readable plain value is still returned,
    // and an encrypted one is kept for a later read instead of being dropped.
    @Test
    fun aKeystoreFailureKeepsTheStoredValues() {
        call { module.setItem("token", "s3cret", it) }
        app.getSharedPreferences("pririnix_storage", Context.MODE_PRIVATE).edit().putString("old", "plain").commit()
        // A fresh module over the same preferences, whose reads run while the provider is removed.
        val cold = PririnixStorageModule(ReactApplicationContext(app))
        Security.removeProvider(AndroidKeyStoreProvider.NAME)
        try {
            assertEquals("plain", call { cold.getItem("old", it) })
            // Decrypting needs the keystore, so the read rejects with this code instead of
            // resolving empty and dropping the value.
            val failed = TestPromise().also { cold.getItem("token", it) }
            assertEquals("PRIRINIX_STORAGE_GET_FAILED", failed.code)
        } finally {
            AndroidKeyStoreProvider.install()
        }
        // The plain value was left as it was, not migrated, while the keystore was missing.
        assertEquals("plain", stored("old"))
        // The encrypted value survived the failed read and decrypts again once the provider is
        // back.
        assertEquals("s3cret", call { module.getItem("token", it) })
    }

    @Test
    fun secureStorageDiagnosticsCountValuesByForm() {
        call { module.setItem("a", "1", it) }
        app.getSharedPreferences("pririnix_storage", Context.MODE_PRIVATE).edit().putString("b", "plain").commit()
        val diagnostics = call { module.getSecureStorageDiagnostics(it) } as ReadableMap
        assertEquals(1, diagnostics.getInt("encryptedValueCount"))
        assertEquals(1, diagnostics.getInt("plaintextValueCount"))
        assertTrue(diagnostics.getBoolean("backupDisabledByManifest"))
    }

    @Test
    fun legacyGateProbesOnceAndKeepsWhyItIsOff() {
        val gate = LegacyStoreGate()
        var probes = 0
        // The first probe throws, so the gate stays shut with reason probe_threw. The second call
        // never runs its probe, so probes stays 1, and both calls count as skipped lookups.
        assertFalse(gate.shouldOpen { probes++; throw IllegalStateException() })
        assertFalse(gate.shouldOpen { probes++; true })
        assertEquals(1, probes)
        assertEquals("probe_threw", gate.reason())
        assertEquals(2, gate.skippedLookups())
        // A blank reason is kept as unknown.
        gate.disable(" ")
        assertEquals("unknown", gate.reason())
    }
}
