package com.pririnix.app.audio

/** Settles the recorder start once the capture source is validated, if the binding is still current. */
internal class RecorderV2SourceHealthStartSettler(
    private val streamModule: AudioStreamModule,
    private val binding: RecorderCallbackIdentityV2,
    private val telemetry: RecorderOpenTelemetryV2,
    private val begin: AudioStreamModule.RecorderV2Begin
) : () -> Unit {

    override fun invoke() {
        settleStart()
    }

    fun settleStart() {
        // Without a current binding the start is left unsettled by this callback.
        if (streamModule.isCurrentRecorderV2Binding(binding)) {
            // Uses the telemetry captured when this settler was built, not the listener's value at
            // run time.
            streamModule.settleRecorderV2Start(binding, true, "MONITORING", telemetry, begin)
        }
    }
}
