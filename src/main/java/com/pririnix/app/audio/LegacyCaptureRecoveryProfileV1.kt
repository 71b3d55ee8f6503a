/*
 * Holds capture recovery thresholds and switches for each preset; parse returns the preset whose
 * name matches case-insensitively, or null.
 */
package com.pririnix.app.audio

enum class LegacyCaptureRecoveryProfileV1(
    val zeroLatchEnabled: Boolean,
    val zeroLatchPeakThreshold: Int,
    val zeroLatchRunFrames: Int,
    val quietAfterPlaybackMs: Long,
    val maxSourceCycles: Int,
    val proactiveFlipAllowed: Boolean
) {
    BALANCED(true, 24, 12, 800, 4, true),
    CONSERVATIVE(true, 8, 24, 1500, 2, true),
    FAST_ZERO_LATCH(true, 24, 6, 400, 4, true),
    /**
     * With the zero latch off, run frames are Int.MAX_VALUE and source cycles are zero.
     */
    NO_ZERO_LATCH(false, 24, Int.MAX_VALUE, 800, 0, true),
    NO_SOURCE_SWITCHING(false, 24, Int.MAX_VALUE, 800, 0, false),
    NO_PROACTIVE_FLIP(true, 24, 12, 800, 4, false);

    companion object {
        fun parse(value: String?): LegacyCaptureRecoveryProfileV1? = entries.firstOrNull {
            it.name.equals(value, ignoreCase = true)
        }
    }
}
