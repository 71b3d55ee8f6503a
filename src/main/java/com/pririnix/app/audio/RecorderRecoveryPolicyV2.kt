package com.pririnix.app.audio

/** Immutable scheduling policy for runtime capture-source watchdog/recovery. */
internal data class RecorderRecoveryPolicyV2(
    val enabled: Boolean,
    val stallMs: Long,
    val retryMs: Long,
    val maxAttempts: Int
) {
    /**
     * Bounds are inclusive: stall 300..30000 ms, retry 500..120000 ms and never below stall,
     * attempts 0..10; enabled needs at least one attempt.
     */
    init {
        require(stallMs in 300L..30_000L)
        require(retryMs in 500L..120_000L && retryMs >= stallMs)
        require(maxAttempts in 0..10)
        require(!enabled || maxAttempts > 0)
    }

    companion object {
        /**
         * Durations still pass the range checks; zero attempts is legal only because enabled is
         * false.
         */
        val DISABLED = RecorderRecoveryPolicyV2(
            enabled = false,
            stallMs = 3_500L,
            retryMs = 8_000L,
            maxAttempts = 0
        )
    }
}
