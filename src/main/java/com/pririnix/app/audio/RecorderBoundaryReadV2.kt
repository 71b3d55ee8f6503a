/*
 * Sealed read result: either a capture frame with an optional drained audio chunk, or a monitor
 * frame.
 */
package com.pririnix.app.audio

sealed class RecorderBoundaryReadV2 {

    data class Capture(
        val frame: RecorderActiveFrameV2,
        val chunk: RecorderDrainedAudioChunkV2?,
    ) : RecorderBoundaryReadV2()

    data class Monitor(
        val frame: RecorderMonitorFrameV2,
    ) : RecorderBoundaryReadV2()
}
