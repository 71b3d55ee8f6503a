/*
 * Reports peak, RMS and clipped-sample count for 16-bit PCM audio, along with the applied gain.
 */
package com.pririnix.app.audio

data class RecorderPcmGainStatsV2(
    val peakInt16: Int,
    val rmsInt16: Int,
    val clippedSampleCount: Int,
    val appliedGain1000: Int
)
