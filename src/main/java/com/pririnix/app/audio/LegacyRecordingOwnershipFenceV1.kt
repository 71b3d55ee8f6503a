package com.pririnix.app.audio

/**
 * One authority for a recording session. Owner changes are serialized, and any
 * callback/work captured for an older owner or command epoch is rejected before
 * it can affect the current owner.
 */
class LegacyRecordingOwnershipFenceV1(
    initial: LegacyCaptureOwnerV1 = LegacyCaptureOwnerV1("legacy-unowned", 0L),
) {

    /**
     * Captured at start; a callback holding it acts only if owner and epoch still match and
     * recording is still desired.
     */
    data class StartToken(
        val owner: LegacyCaptureOwnerV1,
        val commandEpoch: Long,
    )

    private data class State(
        val owner: LegacyCaptureOwnerV1,
        val commandEpoch: Long,
        val desiredOpen: Boolean,
    )

    @Volatile
    private var state = State(initial, commandEpoch = 0L, desiredOpen = false)

    @Synchronized
    fun requestStart(owner: LegacyCaptureOwnerV1): StartToken {
        /**
         * Start always takes over, even from another owner, and bumps the epoch so every older
         * token goes stale.
         */
        state = State(
            owner = owner,
            commandEpoch = state.commandEpoch + 1L,
            desiredOpen = true,
        )
        return StartToken(owner, state.commandEpoch)
    }

    @Synchronized
    fun requestStop(owner: LegacyCaptureOwnerV1): Boolean {
        // A stop from a non-current owner is refused, so a late stop cannot close the newer
        // owner's session.
        if (state.owner != owner) return false
        // Owner is kept but the epoch advances, so a start token issued before this stop no longer
        // passes.
        state = state.copy(
            commandEpoch = state.commandEpoch + 1L,
            desiredOpen = false,
        )
        return true
    }

    /**
     * Reads one volatile snapshot without locking; all three fields come from the same state,
     * never a mix.
     */
    fun startStillDesired(token: StartToken): Boolean {
        val current = state
        return current.owner == token.owner &&
            current.commandEpoch == token.commandEpoch &&
            current.desiredOpen
    }

    fun snapshot(): LegacyCaptureOwnerV1 = state.owner

    fun accepts(owner: LegacyCaptureOwnerV1): Boolean = state.owner == owner

    fun recordingDesired(owner: LegacyCaptureOwnerV1): Boolean {
        val current = state
        return current.owner == owner && current.desiredOpen
    }

    /**
     * Runs only while this owner is still the desired recording owner. Keep the
     * work short: owner advancement shares this synchronization edge.
     */
    @Synchronized
    fun runIfRecordingDesired(owner: LegacyCaptureOwnerV1, action: () -> Unit): Boolean {
        // The lock is held through the action, so no start or stop can slip in between the check
        // and the work.
        if (!recordingDesired(owner)) return false
        action()
        return true
    }
}
