package com.pririnix.app.audio

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import kotlin.jvm.internal.Lambda

/** Emits an active recorder frame to JS if the binding is still current. */
internal class AudioStreamModuleCreateRecorderV2Listener1OnActiveFrame1(
    private val streamModule: AudioStreamModule,
    private val binding: RecorderCallbackIdentityV2,
    private val immutable: RecorderActiveFrameV2
) : Lambda<Unit>(0), () -> Unit {

    override fun invoke() {
        emitActiveFrame()
    }

    fun emitActiveFrame() {
        // A stale binding from an earlier turn or capture drops the frame silently, so late
        // callbacks never reach JS under the new identity.
        if (streamModule.isCurrentRecorderV2Binding(binding)) {
            val writableMapCreateMap: WritableMap = Arguments.createMap()
            writableMapCreateMap.putString("coordinatorId", binding.coordinatorId)
            writableMapCreateMap.putString("clientTurnId", binding.clientTurnId)
            // Numeric identity and counter fields go out as doubles because the React Native
            // bridge has no long type; values past 2^53 would lose precision.
            writableMapCreateMap.putDouble("turnGeneration", binding.turnGeneration.toDouble())
            writableMapCreateMap.putDouble("nativeCaptureGeneration", binding.nativeCaptureGeneration.toDouble())
            writableMapCreateMap.putString("leaseId", binding.leaseId)
            writableMapCreateMap.putDouble("pageEpoch", binding.pageEpoch.toDouble())
            writableMapCreateMap.putDouble("activeFrameSeq", immutable.activeFrameSeq.toDouble())
            writableMapCreateMap.putDouble("audioByteLength", immutable.audioByteLength.toDouble())
            writableMapCreateMap.putString("audioBase64", immutable.audioBase64)
            // Level and ratio fields stay Int; the "1000" suffix marks values scaled by a
            // thousand, so 1250 means 1.25.
            writableMapCreateMap.putInt("rawPeakInt16", immutable.rawPeakInt16)
            writableMapCreateMap.putInt("rawRmsInt16", immutable.rawRmsInt16)
            writableMapCreateMap.putInt("postGainPeakInt16", immutable.postGainPeakInt16)
            writableMapCreateMap.putInt("postGainRmsInt16", immutable.postGainRmsInt16)
            writableMapCreateMap.putInt("clippedSampleCount", immutable.clippedSampleCount)
            writableMapCreateMap.putInt("appliedGain1000", immutable.appliedGain1000)
            writableMapCreateMap.putInt("zeroRatio1000", immutable.zeroRatio1000)
            val clientSilenced: Boolean? = immutable.clientSilenced
            // A null clientSilenced is sent as an explicit null rather than omitted, so JS always
            // sees the key.
            if (clientSilenced != null) {
                writableMapCreateMap.putBoolean("clientSilenced", clientSilenced)
            } else {
                writableMapCreateMap.putNull("clientSilenced")
            }
            writableMapCreateMap.putString("clientSilencedObservationState", immutable.clientSilencedObservationState)
            writableMapCreateMap.putBoolean("readError", immutable.readError)
            writableMapCreateMap.putString("readErrorObservationState", immutable.readErrorObservationState)
            writableMapCreateMap.putDouble("capturedRawTotalAudioBytes", immutable.capturedRawTotalAudioBytes.toDouble())
            writableMapCreateMap.putString("rawChunkSha256", immutable.rawChunkSha256)
            writableMapCreateMap.putString("acceptedThroughRawAudioSha256", immutable.acceptedThroughRawAudioSha256)
            writableMapCreateMap.putDouble("readStartedAtMonotonicMs", immutable.readStartedAtMonotonicMs.toDouble())
            writableMapCreateMap.putDouble("readCompletedAtMonotonicMs", immutable.readCompletedAtMonotonicMs.toDouble())
            writableMapCreateMap.putDouble("frameDurationMs", immutable.frameDurationMs.toDouble())
            // Sent only when the binding check passed; otherwise nothing is emitted at all.
            streamModule.sendEventAny("onRecorderActiveFrameV2", writableMapCreateMap)
        }
    }
}
