/*
 * Runs the serializer's validate on each envelope whenever an instance is constructed.
 */
package com.pririnix.app.audio

internal data class NativeVoiceDiagnosticCanonicalEventV2(
    val envelope: Map<String, NativeVoiceCanonicalJsonV2>,
) {
    init {
        NativeVoiceDiagnosticCanonicalSerializerV2.validate(envelope)
    }
}
