/*
 * Carries a rotation's decision, quarantined event count, optional active partition binding and
 * status.
 */
package com.pririnix.app.audio

data class NativeVoiceDiagnosticsRotationV2(
    val decision: String,
    val quarantinedEventCount: Long,
    val activePartitionBinding: NativeVoiceDiagnosticPartitionBindingV2?,
    val status: NativeVoiceDiagnosticsStatusV2
)
