package com.pririnix.app.audio

/** Bounded derived signal shape only. Raw sample arrays never enter this type. */
internal data class RecorderRawSignalStatsV2(
    val peakInt16: Int,
    val rmsInt16: Int,
    val zeroRatio1000: Int,
    val fingerprint64: Long,
    val sampleTransitionCount: Int,
    val sampleCount: Int,
    val sampleMeanInt16: Int
)
