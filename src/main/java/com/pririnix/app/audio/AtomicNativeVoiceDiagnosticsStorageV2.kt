package com.pririnix.app.audio

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

/**
 * Durable store for the diagnostics outbox: the whole image is replaced atomically through
 * AtomicFile, and the rollout-blocked sentinel is a separate marker file that write never clears.
 */
class AtomicNativeVoiceDiagnosticsStorageV2(context: Context) : NativeVoiceDiagnosticsStorageV2 {
    /**
     * Kept under noBackupFilesDir, like the TurnTxn registry, so the queue stays on this device.
     */
    private val directory = File(context.noBackupFilesDir, "voice_diagnostics_v2")
    /**
     * AtomicFile keeps a backup beside outbox.bin while a write is in progress.
     */
    private val atomicFile = AtomicFile(File(directory, "outbox.bin"))
    private val sentinel = File(directory, "rollout_blocked")

    override val durable: Boolean = true

    /**
     * Null only when nothing was ever stored; openRead also restores an interrupted write's
     * backup, so that case is not mistaken for an empty store.
     */
    override fun read(): ByteArray? {
        val input = try {
            atomicFile.openRead()
        } catch (_: FileNotFoundException) {
            return null
        }
        return input.use {
            // The length is checked before reading, so an oversized store is refused without
            // loading it; the byte count is checked again in case the file grew meanwhile.
            require(atomicFile.baseFile.length() <= NativeVoiceDiagnosticsOutboxV2.MAX_STORE_BYTES) {
                "native diagnostics store exceeds bound"
            }
            it.readBytes().also { bytes ->
                require(bytes.size <= NativeVoiceDiagnosticsOutboxV2.MAX_STORE_BYTES) {
                    "native diagnostics store exceeds bound"
                }
            }
        }
    }

    override fun write(bytes: ByteArray) {
        // Copied first, so changes the caller makes to bytes during the write do not reach the
        // image.
        val image = bytes.copyOf()
        ensureDirectory()
        var output: FileOutputStream? = null
        try {
            output = atomicFile.startWrite()
            output.write(image)
            // finishWrite syncs the file before it replaces the previous image.
            atomicFile.finishWrite(output)
        } catch (failure: Throwable) {
            // failWrite drops the partial file and keeps the previous image; the failure still
            // propagates.
            output?.let(atomicFile::failWrite)
            throw failure
        }
    }

    override fun rolloutBlockedSentinel(): Boolean = sentinel.exists()

    override fun markRolloutBlockedSentinel() {
        // The marker's existence is the whole state; nothing here writes into it or removes it.
        if (sentinel.exists()) return
        ensureDirectory()
        // Synced so the marker survives a crash right after this returns.
        FileOutputStream(sentinel).use { it.fd.sync() }
    }

    private fun ensureDirectory() {
        if (!directory.exists() && !directory.mkdirs()) {
            throw IOException("cannot create native diagnostics directory")
        }
    }
}
