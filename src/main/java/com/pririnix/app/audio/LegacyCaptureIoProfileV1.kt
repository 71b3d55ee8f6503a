/*
 * Bundles capture I/O settings per preset: a list of sample rates, the read chunk length in
 * milliseconds, a buffer multiplier, and flags for stereo fallback and non-blocking reads. parse
 * maps a case-insensitive name to a preset, or to null.
 */
package com.pririnix.app.audio

enum class LegacyCaptureIoProfileV1(
    val sampleRatePlan: IntArray,
    val readChunkMs: Int,
    val bufferMultiplier: Int,
    val allowStereoFallback: Boolean = false,
    val nonBlockingRead: Boolean = false
) {
    PLATFORM_SAFE(intArrayOf(16000, 48000, 44100, 32000, 8000), 100, 2),
    LOW_LATENCY(intArrayOf(16000, 48000, 44100), 50, 2),
    RESILIENT(intArrayOf(16000, 48000, 44100, 32000, 8000), 100, 4, allowStereoFallback = true),
    NON_BLOCKING_RESILIENT(intArrayOf(16000, 48000, 44100, 32000, 8000), 50, 4, allowStereoFallback = true, nonBlockingRead = true),
    STRICT_16K(intArrayOf(16000), 100, 2);

    companion object {
        fun parse(value: String?): LegacyCaptureIoProfileV1? = entries.firstOrNull {
            it.name.equals(value, ignoreCase = true)
        }
    }
}
