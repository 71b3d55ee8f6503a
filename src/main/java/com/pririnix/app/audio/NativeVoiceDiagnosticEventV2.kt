/*
 * An immutable record of one event: its sequence numbers, wall and monotonic timestamps, build and
 * device details, and a map of named values. As a data class it gets value-based equals, hashCode
 * and copy.
 */
package com.pririnix.app.audio

/**
 * There are no checks here, and nothing in this class calls the monotonic domain's validate
 * method.
 */
data class NativeVoiceDiagnosticEventV2(
    val sequence: Long,
    val eventId: String,
    val eventName: String,
    val deliveryClass: NativeVoiceDiagnosticDeliveryV2,
    val origin: NativeVoiceDiagnosticOriginV2,
    val scope: NativeVoiceDiagnosticScopeV2,
    val originWallTimeMs: Long,
    val originMonotonicTimeMs: Long,
    val originMonotonicSupported: Boolean,
    val originEventSequence: Long,
    val schemaRevision: Int,
    val partitionBinding: NativeVoiceDiagnosticPartitionBindingV2,
    val monotonicDomain: NativeVoiceDiagnosticMonotonicDomainV2,
    val build: NativeVoiceDiagnosticBuildV2,
    val osApi: Int,
    val osRelease: String,
    val manufacturer: String,
    val model: String,
    val fields: Map<String, NativeVoiceDiagnosticValueV2>,
)
