/*
 * Builds the JS event for one active recorder frame and sends it as onRecorderActiveFrameV2. As a
 * () -> Unit it can be queued and run later, and the binding test is made when it runs, not when
 * it is built, so a frame from a capture that has since been replaced is dropped. The map carries
 * the six binding identity keys, then the frame's levels, observation states, raw byte total,
 * digests and read timestamps.
 */
package com.pririnix.app.audio

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap

/** Emits an active recorder frame to JS if the binding is still current. */
internal class RecorderV2ActiveFrameEmitter(
    private val streamModule: AudioStreamModule,
    private val binding: RecorderCallbackIdentityV2,
    private val frame: RecorderActiveFrameV2
) : () -> Unit {

    override fun invoke() {
        emitActiveFrame()
    }

    fun emitActiveFrame() {
        // If the module has bound another recorder since this emitter was built, nothing is sent
        // and no error is raised.
        if (streamModule.isCurrentRecorderV2Binding(binding)) {
            val map: WritableMap = Arguments.createMap()
            map.putString("coordinatorId", binding.coordinatorId)
            map.putString("clientTurnId", binding.clientTurnId)
            // Long counters go out through putDouble because the bridge map has no long type;
            // values above 2^53 would lose precision.
            map.putDouble("turnGeneration", binding.turnGeneration.toDouble())
            map.putDouble("nativeCaptureGeneration", binding.nativeCaptureGeneration.toDouble())
            map.putString("leaseId", binding.leaseId)
            map.putDouble("pageEpoch", binding.pageEpoch.toDouble())
            map.putDouble("activeFrameSeq", frame.activeFrameSeq.toDouble())
            map.putDouble("audioByteLength", frame.audioByteLength.toDouble())
            map.putString("audioBase64", frame.audioBase64)
            map.putInt("rawPeakInt16", frame.rawPeakInt16)
            map.putInt("rawRmsInt16", frame.rawRmsInt16)
            map.putInt("postGainPeakInt16", frame.postGainPeakInt16)
            map.putInt("postGainRmsInt16", frame.postGainRmsInt16)
            map.putInt("clippedSampleCount", frame.clippedSampleCount)
            map.putInt("appliedGain1000", frame.appliedGain1000)
            map.putInt("zeroRatio1000", frame.zeroRatio1000)
            // Read once into a local so that the null test and the put use the same value; null is
            // sent as an explicit JS null rather than a missing key.
            val clientSilenced: Boolean? = frame.clientSilenced
            if (clientSilenced != null) {
                map.putBoolean("clientSilenced", clientSilenced)
            } else {
                map.putNull("clientSilenced")
            }
            map.putString("clientSilencedObservationState", frame.clientSilencedObservationState)
            map.putBoolean("readError", frame.readError)
            map.putString("readErrorObservationState", frame.readErrorObservationState)
            // This event carries capturedRawTotalAudioBytes, where the monitor frame event carries
            // monitoredTotalAudioBytes instead.
            map.putDouble("capturedRawTotalAudioBytes", frame.capturedRawTotalAudioBytes.toDouble())
            map.putString("rawChunkSha256", frame.rawChunkSha256)
            map.putString("acceptedThroughRawAudioSha256", frame.acceptedThroughRawAudioSha256)
            map.putDouble("readStartedAtMonotonicMs", frame.readStartedAtMonotonicMs.toDouble())
            map.putDouble("readCompletedAtMonotonicMs", frame.readCompletedAtMonotonicMs.toDouble())
            map.putDouble("frameDurationMs", frame.frameDurationMs.toDouble())
            // Sent only from inside the binding test, so a stale binding produces no event at all.
            streamModule.sendEventAny("onRecorderActiveFrameV2", map)
        }
    }
}
