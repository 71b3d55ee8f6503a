/*
 * Describes the PCM format of one playback and rejects, when built, anything but mono 16-bit
 * pcm_s16le at 16, 24 or 48 kHz.
 */
package com.pririnix.app.audio

data class ResponsePlaybackFormatV2(
    val sampleRateHz: Int,
    val channelCount: Int = 1,
    val frameBytes: Int = 2,
    val encoding: String = "pcm_s16le",
) {
    init {
        require(sampleRateHz in setOf(16_000, 24_000, 48_000))
        // The defaults pass this check, so callers need only pass sampleRateHz.
        require(channelCount == 1 && frameBytes == 2 && encoding == "pcm_s16le")
    }
}
