/*
 * Holds the tuning numbers for adaptive audio capture, with defaults, and range-checks every value
 * when an instance is built. values() lists the fields in declaration order. signature() and
 * parse() both use that list. parse() rebuilds an instance from a map of doubles. It checks the
 * key set and number format first, and construction then re-runs the range checks.
 */
package com.pririnix.app.audio

data class AdaptiveCaptureControlsV1(
    val readySignalFrames: Int = 2,
    val initialDeadFrames: Int = 8,
    val steadyDeadFrames: Int = 12,
    val postPlaybackDeadFrames: Int = 3,
    val deadLikePeakThreshold: Int = 1,
    val maxRecoveryRounds: Int = 2,
    val recoveryFirstDelayMs: Long = 500L,
    val recoverySecondDelayMs: Long = 1500L,
    val recoveryResetSignalFrames: Int = 100,
    val detailedTelemetryEnabled: Int = 1,
    val telemetryIntervalMs: Long = 5000L
) {
    init {
        // Any value out of range makes require throw IllegalArgumentException, so an invalid
        // instance can never exist; for example, telemetryIntervalMs = 500 fails here.
        require(detailedTelemetryEnabled in 0..1 && telemetryIntervalMs in 1000..30000)
        require(readySignalFrames in 1..10)
        require(initialDeadFrames in 2..100 && steadyDeadFrames in 2..100 && postPlaybackDeadFrames in 2..100)
        require(deadLikePeakThreshold in 0..8 && maxRecoveryRounds in 0..2)
        require(recoveryFirstDelayMs in 100..5000 && recoverySecondDelayMs in 100..5000)
        // The reset frame count must also be at least readySignalFrames, so that reaching it
        // implies the ready threshold was reached too.
        require(recoveryResetSignalFrames in 10..600 && recoveryResetSignalFrames >= readySignalFrames)
    }

    /**
     * linkedMapOf keeps insertion order, so keys come out in the order the fields are declared,
     * and signature() depends on that order.
     */
    fun values(): Map<String, Number> = linkedMapOf(
        "readySignalFrames" to readySignalFrames,
        "initialDeadFrames" to initialDeadFrames,
        "steadyDeadFrames" to steadyDeadFrames,
        "postPlaybackDeadFrames" to postPlaybackDeadFrames,
        "deadLikePeakThreshold" to deadLikePeakThreshold,
        "maxRecoveryRounds" to maxRecoveryRounds,
        "recoveryFirstDelayMs" to recoveryFirstDelayMs,
        "recoverySecondDelayMs" to recoverySecondDelayMs,
        "recoveryResetSignalFrames" to recoveryResetSignalFrames,
        "detailedTelemetryEnabled" to detailedTelemetryEnabled,
        "telemetryIntervalMs" to telemetryIntervalMs
    )

    /**
     * Ints and Longs print without decimals, so the defaults give
     * "2:8:12:3:1:2:500:1500:100:1:5000".
     */
    fun signature(): String = values().values.joinToString(":")

    companion object {
        fun parse(raw: Map<String, Double>): AdaptiveCaptureControlsV1 {
            // Set equality ignores order but fails on any missing or extra key, compared against a
            // default instance's keys.
            require(raw.keys == AdaptiveCaptureControlsV1().values().keys)
            // Values must be whole, finite numbers from 0 to 30000; 2.5 fails because toLong()
            // gives 2. The tighter per-field ranges are left to init.
            require(raw.values.all { it.isFinite() && it == it.toLong().toDouble() && it in 0.0..30000.0 })
            fun value(key: String) = raw.getValue(key).toInt()
            return AdaptiveCaptureControlsV1(
                readySignalFrames = value("readySignalFrames"),
                initialDeadFrames = value("initialDeadFrames"),
                steadyDeadFrames = value("steadyDeadFrames"),
                postPlaybackDeadFrames = value("postPlaybackDeadFrames"),
                deadLikePeakThreshold = value("deadLikePeakThreshold"),
                maxRecoveryRounds = value("maxRecoveryRounds"),
                recoveryFirstDelayMs = value("recoveryFirstDelayMs").toLong(),
                recoverySecondDelayMs = value("recoverySecondDelayMs").toLong(),
                recoveryResetSignalFrames = value("recoveryResetSignalFrames"),
                detailedTelemetryEnabled = value("detailedTelemetryEnabled"),
                telemetryIntervalMs = value("telemetryIntervalMs").toLong()
            )
        }
    }
}
