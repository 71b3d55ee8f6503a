/*
 * Carries one diagnostic event: its name, delivery and scope, origin wall-clock time, an optional
 * monotonic time with a supported flag, a sequence number, and named values.
 */
package com.pririnix.app.audio

data class ParsedDiagnostic(
  val eventName: String,
  val delivery: NativeVoiceDiagnosticDeliveryV2,
  val scope: NativeVoiceDiagnosticScopeV2,
  val originWallTimeMs: Long,
  val originMonotonicTimeMs: Long?,
  val originMonotonicSupported: Boolean,
  val originEventSequence: Long,
  val fields: Map<String, NativeVoiceDiagnosticValueV2>,
)
