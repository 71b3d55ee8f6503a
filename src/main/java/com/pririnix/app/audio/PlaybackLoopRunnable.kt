/*
 * Wraps one call to AudioStreamModule.runPlaybackLoop as a Runnable for a worker thread; the
 * constructor captures all nine arguments, and run passes them unchanged in the same order.
 */
package com.pririnix.app.audio

import android.media.AudioTrack
import java.util.concurrent.atomic.AtomicBoolean

/** Hands the captured playback state to [AudioStreamModule.runPlaybackLoop] on a worker thread. */
internal class PlaybackLoopRunnable(
    @JvmField val startedAtMs: Long,
    @JvmField val stopRequested: AtomicBoolean,
    @JvmField val audioTrack: AudioTrack,
    @JvmField val bufferSize: Int,
    @JvmField val module: AudioStreamModule,
    @JvmField val sampleRate: Int,
    @JvmField val channelCount: Int,
    @JvmField val observables: AudioStreamModule.PlaybackObservables,
    @JvmField val telemetry: LegacyPlaybackTelemetryV1
) : Runnable {

    override fun run() {
        // stopRequested is the same AtomicBoolean object the loop receives, so setting it
        // elsewhere after construction can reach the running loop.
        AudioStreamModule.runPlaybackLoop(startedAtMs, stopRequested, audioTrack, bufferSize, module, sampleRate, channelCount, observables, telemetry)
    }
}
