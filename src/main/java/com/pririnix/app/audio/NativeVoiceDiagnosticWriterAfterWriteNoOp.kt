package com.pririnix.app.audio

/**
 * Callback that does nothing, for callers needing no action after a write.
 */
internal object NativeVoiceDiagnosticWriterAfterWriteNoOp : () -> Unit {
    /**
     * Returns at once; the writer calls it after each outbox enqueue that does not throw.
     */
    override fun invoke() = Unit
}
