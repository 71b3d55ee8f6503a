/*
 * Carries a point-in-time snapshot of the diagnostic writer's queue depth, counters and lifecycle
 * flags.
 */
package com.pririnix.app.audio

internal data class NativeVoiceDiagnosticWriterStatusV2(
    val queueDepth: Int,
    val queueHighWater: Int,
    val acceptedCount: Long,
    val completedCount: Long,
    val detailEvictionCount: Long,
    val coreDropCount: Long,
    val oldestQueuedAgeMs: Long?,
    val closeRequested: Boolean,
    val drainTimedOut: Boolean,
    val inFlight: Boolean
)
