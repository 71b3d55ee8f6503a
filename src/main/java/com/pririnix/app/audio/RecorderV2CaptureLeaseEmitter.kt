/*
 * Sends one capture lease change as onRecorderCaptureLeaseV2 with the binding identity, and skips
 * it when the binding has been replaced by the time it runs.
 */
package com.pririnix.app.audio

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap

/** Emits a capture lease change to JS if the binding is still current. */
internal class RecorderV2CaptureLeaseEmitter(
    private val streamModule: AudioStreamModule,
    private val binding: RecorderCallbackIdentityV2,
    private val signal: RecorderEffectV2.CaptureLeaseSignal
) : () -> Unit {

    override fun invoke() {
        emitCaptureLease()
    }

    fun emitCaptureLease() {
        if (streamModule.isCurrentRecorderV2Binding(binding)) {
            val map: WritableMap = Arguments.createMap()
            map.putString("coordinatorId", binding.coordinatorId)
            map.putString("clientTurnId", binding.clientTurnId)
            map.putDouble("turnGeneration", binding.turnGeneration.toDouble())
            map.putDouble("nativeCaptureGeneration", binding.nativeCaptureGeneration.toDouble())
            map.putString("leaseId", binding.leaseId)
            map.putDouble("pageEpoch", binding.pageEpoch.toDouble())
            // The signal's own generation goes out as generation, separate from the binding's
            // turnGeneration and nativeCaptureGeneration.
            map.putDouble("generation", signal.signalGeneration.toDouble())
            // Permitted and owned are sent as two separate flags, so JS can see either one without
            // the other.
            map.putBoolean("capturePermitted", signal.capturePermitted)
            map.putBoolean("captureOwned", signal.captureOwned)
            streamModule.sendEventAny("onRecorderCaptureLeaseV2", map)
        }
    }
}
