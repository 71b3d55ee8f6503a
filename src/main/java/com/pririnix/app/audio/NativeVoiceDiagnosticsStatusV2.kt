/*
 * Immutable snapshot of diagnostics queue depth and counters, acknowledgement progress, active and
 * head partition bindings, storage durability and whether rollout is blocked.
 */
package com.pririnix.app.audio

data class NativeVoiceDiagnosticsStatusV2(
    val ready: Boolean,
    val durable: Boolean,
    val queueDepth: Int,
    val queueHighWater: Int,
    val ackThroughSequence: Long,
    val oldestAgeMs: Long?,
    val enqueueCount: Long,
    val ackCount: Long,
    val detailEvictionCount: Long,
    val coreDropCount: Long,
    val schemaRejectCount: Long,
    val quarantinedEventCount: Long,
    val activePartitionBinding: NativeVoiceDiagnosticPartitionBindingV2?,
    val headPartitionBinding: NativeVoiceDiagnosticPartitionBindingV2?,
    val rolloutBlocked: Boolean,
)
