/*
 * Wraps one call to AudioStreamModule.runRecordingLoop as a Runnable for a worker thread; the
 * twelve fields hold the recorder, profiles, telemetry and capture identity, and run forwards them
 * unchanged in declaration order.
 */
package com.pririnix.app.audio

import android.media.AudioRecord

/** Hands the captured recorder state to [AudioStreamModule.runRecordingLoop] on a worker thread. */
internal class RecordingLoopRunnable(
    @JvmField val bufferSize: Int,
    @JvmField val recorderOpen: AudioStreamModule.LegacyRecorderOpenV1,
    @JvmField val module: AudioStreamModule,
    @JvmField val sampleRate: Int,
    @JvmField val audioRecord: AudioRecord,
    @JvmField val ioProfile: LegacyCaptureIoProfileV1,
    @JvmField val telemetry: LegacyCaptureTelemetryV1,
    @JvmField val recoveryProfile: LegacyCaptureRecoveryProfileV1,
    @JvmField val captureId: String,
    @JvmField val owner: LegacyCaptureOwnerV1,
    @JvmField val startedAtMs: Long,
    @JvmField val dspProfile: LegacyCaptureDspProfileV1
) : Runnable {

    override fun run() {
        // startedAtMs is fixed at construction, so a delayed thread start does not change the
        // value the loop receives.
        AudioStreamModule.runRecordingLoop(bufferSize, recorderOpen, module, sampleRate, audioRecord, ioProfile, telemetry, recoveryProfile, captureId, owner, startedAtMs, dspProfile)
    }
}
