package com.pririnix.app.audio

/**
 * Callback that does nothing, for callers needing no second action.
 */
internal object NativeVoiceDiagnosticWriterNoOpActionTwo : () -> Unit {
    override fun invoke() = Unit
}
