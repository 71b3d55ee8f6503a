package com.pririnix.app.audio

import kotlin.jvm.internal.Lambda

/** Clears the module's recording flag once the recording thread finishes. */
internal class AudioStreamModuleBeginRecordingThread16(
    private val streamModule: AudioStreamModule
) : Lambda<Unit>(0), () -> Unit {

    override fun invoke() {
        markNotRecording()
    }

    fun markNotRecording() {
        // Only clears the flag; it stops no thread and releases no recorder.
        streamModule.isRecording = false
    }
}
