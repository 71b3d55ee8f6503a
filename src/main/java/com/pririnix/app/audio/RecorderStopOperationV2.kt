/*
 * Bundles the identifiers, optional reader lease, reason and drain context for one stop request.
 * Unlike the manifest, releaseToken is non-null here.
 */
package com.pririnix.app.audio

data class RecorderStopOperationV2(
    val operationId: Long,
    val coordinatorId: String,
    val commandGeneration: Long,
    val recorderId: Long,
    val readerLease: RecorderReaderLeaseV2?,
    val reason: ReaderStopReasonV2,
    val context: RecorderDrainContextV2,
    val releaseToken: String
)
