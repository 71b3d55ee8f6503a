package com.pririnix.app.audio

import kotlin.jvm.internal.Lambda

/** Emits the recorder stop manifest to JS. */
internal class AudioStreamModuleCreateRecorderV2Listener1OnManifest3(
    private val streamModule: AudioStreamModule,
    private val immutableManifest: RecorderStopManifestV2
) : Lambda<Unit>(0), () -> Unit {

    override fun invoke() {
        emitManifest()
    }

    fun emitManifest() {
        val audioStreamModule = streamModule
        // Unlike the other emitters there is no binding check, so the manifest is sent even after
        // the binding has changed.
        audioStreamModule.sendEventAny("onRecorderStopManifestV2", audioStreamModule.manifestToMap(immutableManifest))
    }
}
