/*
 * Keeps diagnostics bytes and the rollout-blocked flag in fields of this instance, so both are
 * lost when the process ends.
 */
package com.pririnix.app.audio

/**
 * Explicitly non-durable store.  Keeps diagnostics only in this process's memory.
 */
class ProcessLocalNativeVoiceDiagnosticsStorageV2 : NativeVoiceDiagnosticsStorageV2 {
    override val durable: Boolean = false
    /**
     * Volatile makes a write from one thread visible to readers on other threads.
     */
    @Volatile private var bytes: ByteArray? = null
    @Volatile private var blocked: Boolean = false
    /**
     * Copies in both directions so no caller can change the stored array through a shared
     * reference.
     */
    override fun read(): ByteArray? = bytes?.copyOf()
    override fun write(bytes: ByteArray) { this.bytes = bytes.copyOf() }
    override fun rolloutBlockedSentinel(): Boolean = blocked
    /**
     * No method clears the flag, so once set it stays true for this instance.
     */
    override fun markRolloutBlockedSentinel() { blocked = true }
}
