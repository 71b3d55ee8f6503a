/*
 * Sends one monitor frame as onRecorderMonitorFrameV2 and then settles the recorder start as
 * successful, in the MONITORING state. Both steps run only while the binding the emitter was built
 * with is still current when it runs. A stale frame therefore neither reaches JS nor settles a
 * start. The frame map mirrors the active frame event, except that it carries monitorSeq and
 * monitoredTotalAudioBytes.
 */
package com.pririnix.app.audio

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap

/** Emits a monitor frame to JS and settles the recorder start if the binding is still current. */
internal class RecorderV2MonitorFrameEmitter(
    private val streamModule: AudioStreamModule,
    private val binding: RecorderCallbackIdentityV2,
    private val frame: RecorderMonitorFrameV2,
    private val listener: RecorderV2Listener,
    private val begin: AudioStreamModule.RecorderV2Begin
) : () -> Unit {

    override fun invoke() {
        emitMonitorFrame()
    }

    fun emitMonitorFrame() {
        // This one test guards both the event and the start settlement below.
        if (streamModule.isCurrentRecorderV2Binding(binding)) {
            val map: WritableMap = Arguments.createMap()
            map.putString("coordinatorId", binding.coordinatorId)
            map.putString("clientTurnId", binding.clientTurnId)
            map.putDouble("turnGeneration", binding.turnGeneration.toDouble())
            map.putDouble("nativeCaptureGeneration", binding.nativeCaptureGeneration.toDouble())
            map.putString("leaseId", binding.leaseId)
            map.putDouble("pageEpoch", binding.pageEpoch.toDouble())
            map.putDouble("monitorSeq", frame.monitorSeq.toDouble())
            map.putDouble("audioByteLength", frame.audioByteLength.toDouble())
            map.putString("audioBase64", frame.audioBase64)
            map.putInt("rawPeakInt16", frame.rawPeakInt16)
            map.putInt("rawRmsInt16", frame.rawRmsInt16)
            map.putInt("postGainPeakInt16", frame.postGainPeakInt16)
            map.putInt("postGainRmsInt16", frame.postGainRmsInt16)
            map.putInt("clippedSampleCount", frame.clippedSampleCount)
            map.putInt("appliedGain1000", frame.appliedGain1000)
            map.putInt("zeroRatio1000", frame.zeroRatio1000)
            val clientSilenced: Boolean? = frame.clientSilenced
            if (clientSilenced != null) {
                map.putBoolean("clientSilenced", clientSilenced)
            } else {
                map.putNull("clientSilenced")
            }
            map.putString("clientSilencedObservationState", frame.clientSilencedObservationState)
            map.putBoolean("readError", frame.readError)
            map.putString("readErrorObservationState", frame.readErrorObservationState)
            // Monitor frames report the monitored byte total here, where active frames report the
            // captured raw total.
            map.putDouble("monitoredTotalAudioBytes", frame.monitoredTotalAudioBytes.toDouble())
            map.putString("rawChunkSha256", frame.rawChunkSha256)
            map.putString("acceptedThroughRawAudioSha256", frame.acceptedThroughRawAudioSha256)
            map.putDouble("readStartedAtMonotonicMs", frame.readStartedAtMonotonicMs.toDouble())
            map.putDouble("readCompletedAtMonotonicMs", frame.readCompletedAtMonotonicMs.toDouble())
            map.putDouble("frameDurationMs", frame.frameDurationMs.toDouble())
            streamModule.sendEventAny("onRecorderMonitorFrameV2", map)
            // Runs after the frame event is sent, on every frame that passes the binding test, and
            // passes success with MONITORING. listener.openTelemetry is read at this moment, not
            // when the emitter was built.
            streamModule.settleRecorderV2Start(binding, true, "MONITORING", listener.openTelemetry, begin)
        }
    }
}
