package com.pririnix.app.audio

import kotlin.jvm.internal.Lambda

/** Settles the recorder start once the capture source is validated, if the binding is still current. */
internal class AudioStreamModuleCreateRecorderV2Listener1OnSourceHealthValidated1(
    private val streamModule: AudioStreamModule,
    private val binding: RecorderCallbackIdentityV2,
    private val immutable: RecorderOpenTelemetryV2,
    private val begin: AudioStreamModule.RecorderV2Begin
) : Lambda<Unit>(0), () -> Unit {

    override fun invoke() {
        settleStart()
    }

    fun settleStart() {
        // Without a current binding the start is left unsettled by this callback.
        if (streamModule.isCurrentRecorderV2Binding(binding)) {
            streamModule.settleRecorderV2Start(binding, true, "MONITORING", immutable, begin)
        }
    }
}
