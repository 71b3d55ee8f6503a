/*
 * Enumerates the four decisions a diagnostic writer can report: accepted, detail evicted,
 * saturated or closed.
 */
package com.pririnix.app.audio

internal enum class NativeVoiceDiagnosticWriterDecisionV2 {
    ACCEPTED,
    DETAIL_EVICTED,
    WRITER_SATURATED,
    CLOSED
}
