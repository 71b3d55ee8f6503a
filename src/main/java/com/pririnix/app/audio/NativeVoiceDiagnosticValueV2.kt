/*
 * Models a typed diagnostic value as a flag, a 64-bit integer, text, or the singleton Missing
 * marker.
 */
package com.pririnix.app.audio

sealed class NativeVoiceDiagnosticValueV2 {
    data class Flag(val value: Boolean) : NativeVoiceDiagnosticValueV2()
    data class Integer(val value: Long) : NativeVoiceDiagnosticValueV2()
    data class Text(val value: String) : NativeVoiceDiagnosticValueV2()
    object Missing : NativeVoiceDiagnosticValueV2()
}
