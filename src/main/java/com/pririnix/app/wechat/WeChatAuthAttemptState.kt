/*
 * Holds at most one in-flight OAuth attempt, with a state of 64 lowercase hex characters built
 * from 32 random bytes and a generation number that only rises. tryBegin sets the active attempt;
 * complete, expireIfCurrent, cancelOwner, cancelIfCurrent and cancel each clear it under their own
 * conditions. Every method on the attempt runs under the instance monitor. The deadline is the
 * injected elapsed clock plus ttlMs.
 */
package com.pririnix.app.wechat

/**
 * Pure per-process state for one WeChat OAuth attempt.
 *
 * A successful completion consumes the attempt immediately; the TTL only bounds how long an
 * unreturned attempt can remain active.
 */
internal class WeChatAuthAttemptState(
    private val nowElapsedMs: () -> Long,
    private val randomBytes: (Int) -> ByteArray,
    private val ttlMs: Long = 5 * 60_000L,
) {
    init {
        // The TTL must lie between 10,000 and 600,000 ms inclusive; the default of 300,000 ms
        // passes.
        require(ttlMs in 10_000L..10 * 60_000L)
    }

    data class Attempt(
        val state: String,
        val generation: Long,
        val expiresAtElapsedMs: Long,
        val owner: String? = null,
    )

    enum class Completion { MATCHED, NO_ACTIVE, STATE_MISMATCH, EXPIRED }

    private var active: Attempt? = null
    private var generation = 0L

    @Synchronized
    fun tryBegin(owner: String? = null): Attempt? {
        // A second begin while one is active returns null instead of replacing it.
        if (active != null) return null
        val raw = randomBytes(32)
        require(raw.size == 32) { "OAuth state requires exactly 256 bits of entropy" }
        val state = buildString(64) {
            for (byte in raw) {
                // Masking with 0xFF maps signed bytes to 0..255, so each byte gives exactly two
                // digits; -1 becomes "ff".
                append("%02x".format(byte.toInt() and 0xFF))
            }
        }
        require(STATE_PATTERN.matches(state))
        generation++
        val now = nowElapsedMs()
        require(now >= 0L)
        val attempt = Attempt(
            state = state,
            generation = generation,
            expiresAtElapsedMs = now + ttlMs,
            owner = owner,
        )
        active = attempt
        return attempt
    }

    @Synchronized
    fun complete(candidateState: String?): Completion {
        val current = active ?: return Completion.NO_ACTIVE
        // Expiry is checked before the state, so even a correct state fails once the clock reaches
        // the deadline.
        if (nowElapsedMs() >= current.expiresAtElapsedMs) {
            active = null
            return Completion.EXPIRED
        }
        // A mismatch leaves the attempt active, so a wrong callback does not end the real attempt.
        if (candidateState == null || candidateState != current.state) {
            return Completion.STATE_MISMATCH
        }
        active = null
        return Completion.MATCHED
    }

    @Synchronized
    fun expireIfCurrent(state: String, generation: Long): Boolean {
        val current = active ?: return false
        if (current.state != state || current.generation != generation) return false
        // Before the deadline this returns false and keeps the attempt.
        if (nowElapsedMs() < current.expiresAtElapsedMs) return false
        active = null
        return true
    }

    /** Cancels the current attempt only for the caller that created it. */
    @Synchronized
    fun cancelOwner(owner: String): Boolean {
        val current = active ?: return false
        // A blank owner never matches, even an attempt begun with that same blank owner.
        if (owner.isBlank() || current.owner != owner) return false
        active = null
        return true
    }

    /**
     * Cancels whatever is in flight. Dropping the state makes a late callback fail closed.
     */
    @Synchronized
    fun cancel(): Boolean {
        val had = active != null
        active = null
        return had
    }

    @Synchronized
    fun cancelIfCurrent(state: String, generation: Long): Boolean {
        val current = active ?: return false
        if (current.state != state || current.generation != generation) return false
        active = null
        return true
    }

    @Synchronized
    fun snapshotForTest(): Attempt? = active

    companion object {
        private val STATE_PATTERN = Regex("^[a-f0-9]{64}$")
    }
}
