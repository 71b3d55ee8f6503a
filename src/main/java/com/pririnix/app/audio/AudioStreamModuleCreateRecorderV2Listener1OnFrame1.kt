package com.pririnix.app.audio

import com.facebook.react.bridge.WritableMap
import kotlin.jvm.internal.Lambda

/** Emits a drained audio chunk to JS if the binding is still current. */
internal class AudioStreamModuleCreateRecorderV2Listener1OnFrame1(
    private val streamModule: AudioStreamModule,
    private val binding: RecorderCallbackIdentityV2,
    private val immutable: RecorderDrainedAudioChunkV2
) : Lambda<Unit>(0), () -> Unit {

    override fun invoke() {
        emitFrame()
    }

    fun emitFrame() {
        // Returns early for a stale binding, so no map is built for frames that will be discarded.
        if (!streamModule.isCurrentRecorderV2Binding(binding)) {
            return
        }
        // chunkToMap supplies the chunk fields; the identity keys are added afterwards and
        // overwrite any same-named keys it set.
        val writableMapChunkToMap: WritableMap = streamModule.chunkToMap(immutable)
        writableMapChunkToMap.putString("coordinatorId", binding.coordinatorId)
        writableMapChunkToMap.putString("clientTurnId", binding.clientTurnId)
        writableMapChunkToMap.putDouble("turnGeneration", binding.turnGeneration.toDouble())
        writableMapChunkToMap.putDouble("nativeCaptureGeneration", binding.nativeCaptureGeneration.toDouble())
        writableMapChunkToMap.putString("leaseId", binding.leaseId)
        writableMapChunkToMap.putDouble("pageEpoch", binding.pageEpoch.toDouble())
        streamModule.sendEventAny("onRecordingDataV2", writableMapChunkToMap)
    }
}
