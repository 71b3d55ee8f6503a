/*
 * Holds the clock context that a timestamp belongs to: an anchor pairing a wall time with a
 * monotonic value, plus an optional boot count. Building it checks nothing. validate enforces the
 * rules and throws IllegalArgumentException at the first failure.
 */
package com.pririnix.app.audio

data class NativeVoiceDiagnosticMonotonicDomainV2(
    val processInstanceId: String,
    val monotonicClockDomainId: String,
    val monotonicClock: String,
    val monotonicAnchorWallTimeMs: Long,
    val monotonicAnchorValueMs: Long,
    val bootCountSupported: Boolean,
    val bootCount: Long?,
) {
    fun validate() {
        require(NativeVoiceDiagnosticScopeV2.validId(processInstanceId))
        require(NativeVoiceDiagnosticScopeV2.validId(monotonicClockDomainId))
        require(monotonicClock == "ELAPSED_REALTIME")
        require(monotonicAnchorWallTimeMs >= 0L && monotonicAnchorValueMs >= 0L)
        // A boot count is present exactly when it is supported
        require(bootCountSupported == (bootCount != null))
        // This only runs when bootCount is non-null, so a count of -1 fails.
        bootCount?.let { require(it >= 0L) }
    }
}
