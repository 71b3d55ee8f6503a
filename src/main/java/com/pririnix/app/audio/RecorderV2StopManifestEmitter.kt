/*
 * Sends the recorder stop manifest as onRecorderStopManifestV2, with no binding test, so it is
 * sent even after the binding has changed.
 */
package com.pririnix.app.audio

/** Emits the recorder stop manifest to JS. */
internal class RecorderV2StopManifestEmitter(
    private val streamModule: AudioStreamModule,
    private val manifest: RecorderStopManifestV2
) : () -> Unit {

    override fun invoke() {
        emitManifest()
    }

    fun emitManifest() {
        streamModule.sendEventAny("onRecorderStopManifestV2", streamModule.manifestToMap(manifest))
    }
}
