/*
 * Resamples PCM16 little-endian mono audio from one rate to another by linear interpolation, one
 * chunk at a time. Output positions are tracked in absolute input-sample units across calls, so
 * chunk boundaries don't reset the phase. previousSample lets the first output of a chunk
 * interpolate from the last sample of the prior chunk. Because this state is shared between calls,
 * they must feed consecutive chunks of a single stream in order.
 */
package com.pririnix.app.audio

import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * Converts a PCM16 little-endian mono stream to the output rate by linear
 * interpolation, carrying the interpolation phase across chunks.
 */
class LegacyPcm16ResamplerV1(
    val inputRateHz: Int,
    val outputRateHz: Int = 16_000
) {
    /**
     * Absolute input-sample index of the next output sample; it advances by inputRate/outputRate
     * per output, e.g. 3.0 for 48000 to 16000.
     */
    private var nextOutputPosition = 0.0
    private var inputSamplesSeen = 0L
    private var previousSample: Int? = null

    init {
        require(inputRateHz in 8_000..192_000)
        require(outputRateHz in 8_000..192_000)
    }

    fun process(bytes: ByteArray, length: Int): ByteArray {
        require(length >= 0 && length <= bytes.size && length % 2 == 0)
        if (length == 0) return ByteArray(0)
        // Equal rates copy the bytes and return early, leaving all interpolation state untouched.
        if (inputRateHz == outputRateHz) return bytes.copyOf(length)

        val sampleCount = length / 2
        val input = IntArray(sampleCount) { index ->
            val cursor = index * 2
            (((bytes[cursor + 1].toInt() shl 8) or (bytes[cursor].toInt() and 0xFF))
                .toShort().toInt())
        }
        val absoluteEnd = inputSamplesSeen + sampleCount
        val absoluteInputRate = inputRateHz.toDouble() / outputRateHz
        val output = ArrayList<Short>(sampleCount * outputRateHz / inputRateHz + 2)

        // Example: 48000 to 16000 with a 4-sample chunk emits positions 0.0 and 3.0, then 6.0
        // waits for later input.
        while (nextOutputPosition < absoluteEnd) {
            val relative = nextOutputPosition - inputSamplesSeen
            val left = floor(relative).toInt()
            val fraction = relative - floor(relative)
            val leftSample: Int
            val rightSample: Int
            when {
                // A phase may reference the final sample of the previous chunk. Never
                // generate an extrapolated first sample before one exists.
                left < 0 -> {
                    leftSample = previousSample ?: break
                    rightSample = input[0]
                }
                // Stop when the next output needs a sample past this chunk's end; that position
                // carries over to the next call, where left becomes negative.
                left >= sampleCount || (left == sampleCount - 1 && fraction > 0.0) -> break
                else -> {
                    leftSample = input[left]
                    val next = left + 1
                    rightSample = if (next < sampleCount) input[next] else leftSample
                }
            }
            val interpolated = leftSample + ((rightSample - leftSample) * fraction)
            val clamped = interpolated.roundToInt()
                .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
            output += clamped.toShort()
            nextOutputPosition += absoluteInputRate
        }

        inputSamplesSeen += sampleCount.toLong()
        previousSample = input.last()
        val out = ByteArray(output.size * 2)
        output.forEachIndexed { index, sample ->
            val cursor = index * 2
            out[cursor] = (sample.toInt() and 0xFF).toByte()
            out[cursor + 1] = ((sample.toInt() ushr 8) and 0xFF).toByte()
        }
        return out
    }
}
