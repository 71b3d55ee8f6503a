/*
 * Sends recorder runtime telemetry as onRecorderTelemetryV2, with the binding identity and the
 * begin request's session and policy keys added, while the binding is still current.
 */
package com.pririnix.app.audio

import com.facebook.react.bridge.WritableMap

/** Emits recorder runtime telemetry to JS if the binding is still current. */
internal class RecorderV2TelemetryEmitter(
    private val streamModule: AudioStreamModule,
    private val binding: RecorderCallbackIdentityV2,
    private val telemetry: RecorderRuntimeTelemetryV2,
    private val begin: AudioStreamModule.RecorderV2Begin
) : () -> Unit {

    override fun invoke() {
        emitTelemetry()
    }

    fun emitTelemetry() {
        if (streamModule.isCurrentRecorderV2Binding(binding)) {
            // telemetryToMap builds the base map; the keys put afterwards overwrite any key of the
            // same name in it.
            val map: WritableMap = streamModule.telemetryToMap(telemetry)
            map.putString("coordinatorId", binding.coordinatorId)
            map.putString("clientTurnId", binding.clientTurnId)
            map.putDouble("turnGeneration", binding.turnGeneration.toDouble())
            map.putDouble("nativeCaptureGeneration", binding.nativeCaptureGeneration.toDouble())
            map.putString("leaseId", binding.leaseId)
            map.putDouble("pageEpoch", binding.pageEpoch.toDouble())
            // sessionKey and policyAssignmentId are added only to this event, taken from the begin
            // request.
            map.putString("sessionKey", begin.sessionKey)
            map.putString("policyAssignmentId", begin.policyAssignmentId)
            streamModule.sendEventAny("onRecorderTelemetryV2", map)
        }
    }
}
