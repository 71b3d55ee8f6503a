package com.pririnix.app.audio

import com.facebook.react.bridge.WritableMap
import kotlin.jvm.internal.Lambda

/** Emits recorder runtime telemetry to JS if the binding is still current. */
internal class AudioStreamModuleCreateRecorderV2Listener1OnTelemetry13(
    private val streamModule: AudioStreamModule,
    private val binding: RecorderCallbackIdentityV2,
    private val immutable: RecorderRuntimeTelemetryV2,
    private val begin: AudioStreamModule.RecorderV2Begin
) : Lambda<Unit>(0), () -> Unit {

    override fun invoke() {
        emitTelemetry()
    }

    fun emitTelemetry() {
        if (streamModule.isCurrentRecorderV2Binding(binding)) {
            // telemetryToMap supplies the base fields; identity and begin-session keys are layered
            // on top and win on name clashes.
            val writableMapTelemetryToMap: WritableMap = streamModule.telemetryToMap(immutable)
            writableMapTelemetryToMap.putString("coordinatorId", binding.coordinatorId)
            writableMapTelemetryToMap.putString("clientTurnId", binding.clientTurnId)
            writableMapTelemetryToMap.putDouble("turnGeneration", binding.turnGeneration.toDouble())
            writableMapTelemetryToMap.putDouble("nativeCaptureGeneration", binding.nativeCaptureGeneration.toDouble())
            writableMapTelemetryToMap.putString("leaseId", binding.leaseId)
            writableMapTelemetryToMap.putDouble("pageEpoch", binding.pageEpoch.toDouble())
            // sessionKey and policyAssignmentId come from the begin request captured at listener
            // creation, not from the telemetry record.
            writableMapTelemetryToMap.putString("sessionKey", begin.sessionKey)
            writableMapTelemetryToMap.putString("policyAssignmentId", begin.policyAssignmentId)
            streamModule.sendEventAny("onRecorderTelemetryV2", writableMapTelemetryToMap)
        }
    }
}
