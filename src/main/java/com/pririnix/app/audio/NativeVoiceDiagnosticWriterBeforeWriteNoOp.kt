package com.pririnix.app.audio

/**
 * Callback that does nothing, for callers needing no action before a write.
 */
internal object NativeVoiceDiagnosticWriterBeforeWriteNoOp : () -> Unit {
    /**
     * Returns at once; the writer calls it just before each outbox enqueue.
     */
    override fun invoke() = Unit
}
