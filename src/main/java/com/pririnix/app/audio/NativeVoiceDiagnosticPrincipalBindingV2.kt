/*
 * Requires a telemetry principal id that passes the scope id check and a strictly positive epoch,
 * so an epoch of zero fails.
 */
package com.pririnix.app.audio

data class NativeVoiceDiagnosticPrincipalBindingV2(
    val telemetryPrincipalId: String,
    val telemetryPrincipalEpoch: Long
) {
    fun validate() {
        require(NativeVoiceDiagnosticScopeV2.validId(telemetryPrincipalId))
        require(telemetryPrincipalEpoch > 0L)
    }
}
