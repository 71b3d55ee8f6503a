/*
 * Holds settings for source-health checks, and construction throws unless preMarkZeroSignalMs is
 * in 500..5000 and maxSourceAttempts is in 1..8.
 */
package com.pririnix.app.audio

data class RecorderSourceHealthPolicyV2(
    val enabled: Boolean,
    val preMarkZeroSignalMs: Long,
    val maxSourceAttempts: Int
) {
    init {
        require(preMarkZeroSignalMs in 500..5000)
        require(maxSourceAttempts in 1..8)
    }
    companion object {
        const val COMPILED_ZERO_SIGNAL_PEAK_MAX = 24
        /**
         * DISABLED still passes init: 1200 lies within 500..5000, and 8 within 1..8.
         */
        val DISABLED = RecorderSourceHealthPolicyV2(false, 1200L, 8)
    }
}
