/*
 * Sends one drained audio chunk as onRecordingDataV2 with the binding identity added, and drops it
 * if the binding is no longer current when it runs.
 */
package com.pririnix.app.audio

import com.facebook.react.bridge.WritableMap

/** Emits a drained audio chunk to JS if the binding is still current. */
internal class RecorderV2AudioFrameEmitter(
    private val streamModule: AudioStreamModule,
    private val binding: RecorderCallbackIdentityV2,
    private val chunk: RecorderDrainedAudioChunkV2
) : () -> Unit {

    override fun invoke() {
        emitFrame()
    }

    fun emitFrame() {
        if (!streamModule.isCurrentRecorderV2Binding(binding)) {
            return
        }
        // The module's chunkToMap supplies the chunk's own keys. The six identity keys are put
        // afterwards, so they overwrite any key of the same name in that map.
        val map: WritableMap = streamModule.chunkToMap(chunk)
        map.putString("coordinatorId", binding.coordinatorId)
        map.putString("clientTurnId", binding.clientTurnId)
        map.putDouble("turnGeneration", binding.turnGeneration.toDouble())
        map.putDouble("nativeCaptureGeneration", binding.nativeCaptureGeneration.toDouble())
        map.putString("leaseId", binding.leaseId)
        map.putDouble("pageEpoch", binding.pageEpoch.toDouble())
        streamModule.sendEventAny("onRecordingDataV2", map)
    }
}
