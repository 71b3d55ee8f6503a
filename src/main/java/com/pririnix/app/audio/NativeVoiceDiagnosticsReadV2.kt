/*
 * Carries one read's events, optional batch receipt, sequence bounds and partition binding, plus
 * the next sequence, hasMore flag and status.
 */
package com.pririnix.app.audio

data class NativeVoiceDiagnosticsReadV2(
    val events: List<NativeVoiceDiagnosticEventV2>,
    val batchReceipt: String?,
    val batchStartSequence: Long?,
    val batchEndSequence: Long?,
    val partitionBinding: NativeVoiceDiagnosticPartitionBindingV2?,
    val nextSequence: Long,
    val hasMore: Boolean,
    val status: NativeVoiceDiagnosticsStatusV2
)
