package com.pririnix.app.audio

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import kotlin.jvm.internal.Lambda

/** Emits a monitor frame to JS and settles the recorder start if the binding is still current. */
internal class AudioStreamModuleCreateRecorderV2Listener1OnMonitorFrame1(
    private val streamModule: AudioStreamModule,
    private val binding: RecorderCallbackIdentityV2,
    private val immutable: RecorderMonitorFrameV2,
    private val listener: RecorderV2Listener,
    private val begin: AudioStreamModule.RecorderV2Begin
) : Lambda<Unit>(0), () -> Unit {

    override fun invoke() {
        emitMonitorFrame()
    }

    fun emitMonitorFrame() {
        // The stale-binding check also guards the start settlement below, so an old capture cannot
        // settle a newer start.
        if (streamModule.isCurrentRecorderV2Binding(binding)) {
            val writableMapCreateMap: WritableMap = Arguments.createMap()
            writableMapCreateMap.putString("coordinatorId", binding.coordinatorId)
            writableMapCreateMap.putString("clientTurnId", binding.clientTurnId)
            writableMapCreateMap.putDouble("turnGeneration", binding.turnGeneration.toDouble())
            writableMapCreateMap.putDouble("nativeCaptureGeneration", binding.nativeCaptureGeneration.toDouble())
            writableMapCreateMap.putString("leaseId", binding.leaseId)
            writableMapCreateMap.putDouble("pageEpoch", binding.pageEpoch.toDouble())
            writableMapCreateMap.putDouble("monitorSeq", immutable.monitorSeq.toDouble())
            writableMapCreateMap.putDouble("audioByteLength", immutable.audioByteLength.toDouble())
            writableMapCreateMap.putString("audioBase64", immutable.audioBase64)
            writableMapCreateMap.putInt("rawPeakInt16", immutable.rawPeakInt16)
            writableMapCreateMap.putInt("rawRmsInt16", immutable.rawRmsInt16)
            writableMapCreateMap.putInt("postGainPeakInt16", immutable.postGainPeakInt16)
            writableMapCreateMap.putInt("postGainRmsInt16", immutable.postGainRmsInt16)
            writableMapCreateMap.putInt("clippedSampleCount", immutable.clippedSampleCount)
            writableMapCreateMap.putInt("appliedGain1000", immutable.appliedGain1000)
            writableMapCreateMap.putInt("zeroRatio1000", immutable.zeroRatio1000)
            val clientSilenced: Boolean? = immutable.clientSilenced
            if (clientSilenced != null) {
                writableMapCreateMap.putBoolean("clientSilenced", clientSilenced)
            } else {
                writableMapCreateMap.putNull("clientSilenced")
            }
            writableMapCreateMap.putString("clientSilencedObservationState", immutable.clientSilencedObservationState)
            writableMapCreateMap.putBoolean("readError", immutable.readError)
            writableMapCreateMap.putString("readErrorObservationState", immutable.readErrorObservationState)
            // This key is monitoredTotalAudioBytes, unlike capturedRawTotalAudioBytes on active
            // frames; JS must read the right name per event.
            writableMapCreateMap.putDouble("monitoredTotalAudioBytes", immutable.monitoredTotalAudioBytes.toDouble())
            writableMapCreateMap.putString("rawChunkSha256", immutable.rawChunkSha256)
            writableMapCreateMap.putString("acceptedThroughRawAudioSha256", immutable.acceptedThroughRawAudioSha256)
            writableMapCreateMap.putDouble("readStartedAtMonotonicMs", immutable.readStartedAtMonotonicMs.toDouble())
            writableMapCreateMap.putDouble("readCompletedAtMonotonicMs", immutable.readCompletedAtMonotonicMs.toDouble())
            writableMapCreateMap.putDouble("frameDurationMs", immutable.frameDurationMs.toDouble())
            streamModule.sendEventAny("onRecorderMonitorFrameV2", writableMapCreateMap)
            // Settles only after the frame event is sent, so JS receives the first monitor frame
            // before the start result; settleRecorderV2Start runs on every monitor frame, not just
            // the first.
            streamModule.settleRecorderV2Start(binding, true, "MONITORING", listener.openTelemetry, begin)
        }
    }
}
