/*
 * Functional interface, so a lambda can receive playback diagnostic events.
 */
package com.pririnix.app.audio

internal fun interface ResponsePlaybackDiagnosticListenerV2 {
    fun onDiagnostic(event: ResponsePlaybackDiagnosticV2)
}
