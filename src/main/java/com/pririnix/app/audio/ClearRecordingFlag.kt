package com.pririnix.app.audio

/** Clears the module's recording flag once the recording thread finishes. */
internal class ClearRecordingFlag(
    private val streamModule: AudioStreamModule
) : () -> Unit {

    /**
     * Lets an instance serve directly as a () -> Unit completion callback.
     */
    override fun invoke() {
        markNotRecording()
    }

    fun markNotRecording() {
        // Only clears the flag; it stops no thread and releases no recorder.
        streamModule.isRecording = false
    }
}
