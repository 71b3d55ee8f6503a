/*
 * Named diagnostic event tied to a playback handle, with typed field values.
 */
package com.pririnix.app.audio

internal data class ResponsePlaybackDiagnosticV2(
    val eventName: String,
    val handle: ResponsePlaybackHandleV2,
    val fields: Map<String, NativeVoiceDiagnosticValueV2>,
)
