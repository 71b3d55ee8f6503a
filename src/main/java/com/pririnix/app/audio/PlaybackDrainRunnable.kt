package com.pririnix.app.audio

import android.media.AudioTrack
import kotlin.jvm.internal.Ref

/** Hands the captured playback state to [AudioStreamModule.runPlaybackDrain] on a worker thread. */
internal class PlaybackDrainRunnable(
    @JvmField val telemetry: LegacyPlaybackTelemetryV1,
    @JvmField val module: AudioStreamModule,
    @JvmField val sourceSampleRate: Int,
    @JvmField val resampler: LegacyPcm16ResamplerV1,
    @JvmField val audioTrack: AudioTrack,
    @JvmField val writtenBytes: Ref.IntRef,
    @JvmField val startedRef: Ref.BooleanRef,
    @JvmField val stoppedRef: Ref.BooleanRef,
    @JvmField val errorRef: Ref.BooleanRef,
    @JvmField val targetSampleRate: Int,
    @JvmField val observables: AudioStreamModule.PlaybackObservables,
    @JvmField val pendingBytes: Ref.IntRef,
    @JvmField val chunkSize: Int
) : Runnable {

    /**
     * The Ref holders are shared by reference; the drain reads and writes them under the
     * observables' lock, so whoever built this runnable sees them (and a stop it sets) through
     * that same lock.
     */
    override fun run() {
        AudioStreamModule.runPlaybackDrain(telemetry, module, sourceSampleRate, resampler, audioTrack, writtenBytes, startedRef, stoppedRef, errorRef, targetSampleRate, observables, pendingBytes, chunkSize)
    }
}
