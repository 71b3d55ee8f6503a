/*
 * Contract for a diagnostics byte store that reports durability, reads and writes whole byte
 * arrays, and optionally keeps a rollout-blocked flag.
 */
package com.pririnix.app.audio

import java.io.FileNotFoundException
import java.io.IOException

interface NativeVoiceDiagnosticsStorageV2 {
    val durable: Boolean
    @Throws(FileNotFoundException::class)
    fun read(): ByteArray?
    @Throws(IOException::class)
    fun write(bytes: ByteArray)
    /**
     * Stores without a sentinel always report false, and their marker does nothing.
     */
    fun rolloutBlockedSentinel(): Boolean = false
    @Throws(IOException::class)
    fun markRolloutBlockedSentinel() {}
}
