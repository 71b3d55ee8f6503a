package com.pririnix.app.audio

/**
 * Callback that does nothing, for callers needing no first action.
 */
internal object NativeVoiceDiagnosticWriterNoOpActionOne : () -> Unit {
    override fun invoke() = Unit
}
