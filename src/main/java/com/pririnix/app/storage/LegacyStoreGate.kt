package com.pririnix.app.storage

/**
 * Legacy store fallback gate.
 *
 * Opening the legacy store is expensive, so this gate probes for it once and
 * remembers the result. All later calls skip the store open entirely when the
 * store was found absent. Pure decision logic so the caching and skip
 * accounting are JVM-testable; it owns no Android objects. Thread-safe.
 */
class LegacyStoreGate {
    @Volatile private var decided = false
    @Volatile private var usable = false
    @Volatile private var skipped = 0
    @Volatile private var reasonValue: String = "unprobed"

    /**
     * Returns whether the legacy store should be opened. The first call probes
     * via [probe]; every later call reuses the cached decision (no probe). A
     * throwing probe is treated as absent and never rethrown. Each call that
     * returns false counts one skipped lookup.
     */
    @Synchronized
    fun shouldOpen(probe: () -> Boolean): Boolean {
        // Only the first call probes; decided is set before the probe runs, so a throwing probe is
        // never retried.
        if (!decided) {
            decided = true
            usable = try {
                probe()
            } catch (_: Throwable) {
                // Set before the check below so a thrown probe keeps "probe_threw" instead of
                // becoming "absent".
                reasonValue = "probe_threw"
                false
            }
            if (reasonValue == "unprobed") reasonValue = if (usable) "present" else "absent"
        }
        // Counts every false return, including the probing call itself, so one absent probe plus
        // two lookups reports 3.
        if (!usable) skipped++
        return usable
    }

    /**
     * Forces legacy access off with a redaction-safe [why].
     */
    @Synchronized
    fun disable(why: String) {
        decided = true
        usable = false
        // A blank reason is stored as "unknown" so reason() never returns an empty string.
        reasonValue = why.ifBlank { "unknown" }
    }

    val isDecided: Boolean get() = decided
    val isUsable: Boolean get() = usable
    fun skippedLookups(): Int = skipped
    fun reason(): String = reasonValue
}
