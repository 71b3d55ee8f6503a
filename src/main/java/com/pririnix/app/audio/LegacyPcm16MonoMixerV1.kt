package com.pririnix.app.audio

/**
 * Downmixes interleaved PCM16 little-endian frames to one channel without changing
 * the sample rate, by averaging the left and right samples of each frame.
 */
object LegacyPcm16MonoMixerV1 {
    /**
     * Length must be whole 16-bit samples within the array; mono input is copied back unchanged,
     * truncated to length.
     */
    fun process(bytes: ByteArray, length: Int, channelCount: Int): ByteArray {
        require(length >= 0 && length <= bytes.size && length % 2 == 0)
        require(channelCount == 1 || channelCount == 2)
        if (channelCount == 1) return bytes.copyOf(length)
        // Stereo input needs whole 4-byte frames, one left and one right sample each.
        require(length % 4 == 0)

        val out = ByteArray(length / 2)
        var input = 0
        var output = 0
        while (input < length) {
            val left = decode(bytes, input).toLong()
            val right = decode(bytes, input + 2).toLong()
            // Summing in Long cannot overflow; the halved sum always fits a short, e.g. (32767 +
            // 32767) / 2 = 32767.
            val mixed = ((left + right) / 2L).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
            out[output] = (mixed and 0xFF).toByte()
            out[output + 1] = ((mixed ushr 8) and 0xFF).toByte()
            input += 4
            output += 2
        }
        return out
    }

    private fun decode(bytes: ByteArray, index: Int): Int {
        // Low byte first; the cast to Short sign-extends, so 0xFF,0xFF decodes to -1.
        val raw = (bytes[index].toInt() and 0xFF) or (bytes[index + 1].toInt() shl 8)
        return raw.toShort().toInt()
    }
}
