package com.pririnix.app.audio

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import kotlin.jvm.internal.Lambda

/** Emits a capture lease change to JS if the binding is still current. */
internal class AudioStreamModuleCreateRecorderV2Listener1OnCaptureLeaseChanged1(
    private val streamModule: AudioStreamModule,
    private val binding: RecorderCallbackIdentityV2,
    private val immutable: RecorderEffectV2.CaptureLeaseSignal
) : Lambda<Unit>(0), () -> Unit {

    override fun invoke() {
        emitCaptureLease()
    }

    fun emitCaptureLease() {
        // Lease changes for a binding that is no longer current are dropped without notice.
        if (streamModule.isCurrentRecorderV2Binding(binding)) {
            val writableMapCreateMap: WritableMap = Arguments.createMap()
            writableMapCreateMap.putString("coordinatorId", binding.coordinatorId)
            writableMapCreateMap.putString("clientTurnId", binding.clientTurnId)
            writableMapCreateMap.putDouble("turnGeneration", binding.turnGeneration.toDouble())
            writableMapCreateMap.putDouble("nativeCaptureGeneration", binding.nativeCaptureGeneration.toDouble())
            writableMapCreateMap.putString("leaseId", binding.leaseId)
            writableMapCreateMap.putDouble("pageEpoch", binding.pageEpoch.toDouble())
            // The payload key is "generation" but carries signalGeneration, distinct from
            // turnGeneration and nativeCaptureGeneration above.
            writableMapCreateMap.putDouble("generation", immutable.signalGeneration.toDouble())
            writableMapCreateMap.putBoolean("capturePermitted", immutable.capturePermitted)
            writableMapCreateMap.putBoolean("captureOwned", immutable.captureOwned)
            streamModule.sendEventAny("onRecorderCaptureLeaseV2", writableMapCreateMap)
        }
    }
}
